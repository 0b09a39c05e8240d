/*
 * Wraps a JFreeChart time-series plot around a single minute-keyed series, styled as a small strip
 * chart. The constructor builds the series, dataset, chart and panel in that order. Callers add
 * points through getSeries and place getChartPanel in their layout, and the chart redraws as the
 * series changes.
 */
package melranix.cosmix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

//-- Time series chart as wrapper around JFreeChart
public class TimeSeriesChart
{
	public TimeSeries series = new TimeSeries("Rate", Minute.class );
	public ChartPanel chartPanel;
	
	public TimeSeriesChart( String title )
	{
    // Keeps the newest 50 points; adding a 51st drops the oldest, which at one point per minute
    // spans about fifty minutes.
    series.setMaximumItemCount(50);
    TimeSeriesCollection xyDataset = new TimeSeriesCollection();
    xyDataset.addSeries(series);
    
  	// No axis labels, no legend, tooltips on and no URLs, so the title alone names the quantity.
  	JFreeChart chartObject = ChartFactory.createTimeSeriesChart(title, null, null, xyDataset, false, true, false);

    chartObject.setBackgroundPaint(Color.white);
    
    XYPlot plot = (XYPlot) chartObject.getPlot();
    plot.setBackgroundPaint(Color.lightGray);
    plot.setDomainGridlinePaint(Color.white);
    plot.setRangeGridlinePaint(Color.white);
    plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
    plot.setDomainCrosshairVisible(true);
    plot.setRangeCrosshairVisible(true);
    
    XYItemRenderer r = plot.getRenderer();
    // Point markers are turned on only when the default renderer is a line-and-shape renderer;
    // otherwise the plot keeps its default look.
    if( r instanceof XYLineAndShapeRenderer )
    {
      XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
      renderer.setBaseShapesVisible(true);
      renderer.setBaseShapesFilled(true);
    }

    // Setting a fixed range turns off auto-ranging, so values outside 0 to 20 fall outside the
    // plot area instead of rescaling it.
    plot.getRangeAxis().setRange( new Range(0.0,20.0) );
    plot.getRangeAxis().setTickLabelFont( new Font("SansSerif", Font.PLAIN, 14) );
    plot.getDomainAxis().setTickLabelFont( new Font("SansSerif", Font.PLAIN, 14) );
    
    //-- The chart panel
    chartPanel = new ChartPanel(chartObject);
    chartPanel.setPreferredSize(new Dimension(700, 120));
    // Dragging with the mouse zooms the chart, and the zoom rectangle is drawn as an outline
    // rather than filled.
    chartPanel.setMouseZoomable(true, false);
	}
	
	public TimeSeries getSeries()
	{
		return series;
	}
	
	public ChartPanel getChartPanel()
	{
		return chartPanel;
	}
}
