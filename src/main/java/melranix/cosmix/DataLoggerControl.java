/*
 * Panel that lets the user pick a CSV output file and a log interval, start, pause, resume and
 * stop logging, and watch strip charts of rate and pressure. Start and Stop open and close a
 * shared FileWriter. While logging, a caller is expected to begin each record with writeTimestamp,
 * append fields through getStream and end the line with flush. The progress bar's indeterminate
 * flag doubles as the logging state: Start and Resume set it, Pause and Stop clear it, and
 * writeTimestamp and isLogging read it. The file name and interval persist across runs in user
 * preferences.
 */
package melranix.cosmix;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.jfree.data.time.Minute;

//-- Panel with controls for datalogging
public class DataLoggerControl extends JPanel implements ActionListener
{
  /**
   * Settings live in a child node of this package's user node, under the keys "fileName" and
   * "interval".
   */
  Preferences prefs  = Preferences.userNodeForPackage(DataLoggerControl.class).node("CosmixDataLoggerControl");
  
  TimeSeriesChart rateChart;
  TimeSeriesChart pressureChart;

  JTextField fileNameTF;
  JTextField intervalTF;
  JProgressBar progressBar;
  JButton   stopButton;
  JButton   startButton;
  JButton   pauseButton;
  JButton   resumeButton;
  
  FileWriter dataStream;
  
  /**
   * Wall-clock milliseconds at the moment Start opened the file; each timestamp records its offset
   * from this value.
   */
  long loggingStartTime;
  /**
   * Seconds between records; callers read it through getLoggingInterval, and it changes only when
   * Enter is pressed in the interval field.
   */
  int  loggingInterval;
  
  public DataLoggerControl()
  {
    setLayout( new GridBagLayout() );
    // One constraints object is reused for every add, so each block that sets gridwidth to
    // REMAINDER resets it to 1 afterwards; the file and interval panels thus share the first row,
    // and each later component takes a full row.
    GridBagConstraints c = new GridBagConstraints();
    
    c.insets = new Insets(2,2,2,2);
    c.weightx = 1;

    // THE ACTIVE FILE NAME
      JPanel filePanel = new JPanel();
      filePanel.setBorder( BorderFactory.createTitledBorder("Output file") );
   
      // Starts from the last saved name, or cosmix.csv when none has been saved.
      fileNameTF = new JTextField( prefs.get("fileName","cosmix.csv"), 50 );
      fileNameTF.setEditable( true );
      fileNameTF.addActionListener(this);
      fileNameTF.setToolTipText( "Output file name" );
      filePanel.add( fileNameTF );
      
      JButton browseButton = new JButton("Browse...");
      browseButton.setActionCommand("browse");
      browseButton.addActionListener(this);
      filePanel.add( browseButton, c );
      
    add( filePanel, c );
    
    // THE LOG INTERVAL
      JPanel intervalPanel = new JPanel();
      intervalPanel.setBorder( BorderFactory.createTitledBorder("Log interval [sec]") );
   
      // Defaults to 10 seconds when no preference has been saved.
      loggingInterval = prefs.getInt("interval",10);
      intervalTF = new JTextField( String.format( "%1$d", loggingInterval ), 10 );
      intervalTF.setEditable( true );
      intervalTF.setActionCommand("interval");
      intervalTF.addActionListener(this);
      intervalTF.setToolTipText( "Time between logging data records in seconds" );
      intervalPanel.add( intervalTF );
      
    c.gridwidth = GridBagConstraints.REMAINDER;
    add( intervalPanel, c );
    c.gridwidth = 1;
    
    // A PROGRESS INDICATION DURING LOGGING  
      progressBar = new JProgressBar();
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    add( progressBar, c );
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;

    // THE COUNTING RATE STRIP CHART
    rateChart = new TimeSeriesChart( "Rate [Hz]" );
    c.gridwidth = GridBagConstraints.REMAINDER;
    add( rateChart.getChartPanel(), c );
    c.gridwidth = 1;
    
    // THE PRESSURE STRIP CHART
    pressureChart = new TimeSeriesChart( "Pressure [mbar]" );
    c.gridwidth = GridBagConstraints.REMAINDER;
    add( pressureChart.getChartPanel(), c );
    c.gridwidth = 1;
    
    // THE CONTROL BUTTONS
      JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout( new GridLayout(1,4));
    
    startButton = new JButton("Start");
    startButton.addActionListener(this);
    startButton.setActionCommand( "start" );
    // Only Start is enabled at first; each command below sets all four buttons, so the allowed
    // steps run Start, then Stop or Pause, then Stop or Resume.
    startButton.setEnabled(true);
    buttonPanel.add( startButton );
    stopButton = new JButton("Stop");
    stopButton.addActionListener(this);
    stopButton.setActionCommand( "stop" );
    stopButton.setEnabled(false);
    buttonPanel.add( stopButton );

    pauseButton = new JButton("Pause");
    pauseButton.addActionListener(this);
    pauseButton.setActionCommand( "pause" );
    pauseButton.setEnabled(false);
    buttonPanel.add( pauseButton );
    
    resumeButton = new JButton("Resume");
    resumeButton.addActionListener(this);
    resumeButton.setActionCommand( "resume" );
    resumeButton.setEnabled(false);
    buttonPanel.add( resumeButton );    
    
    c.gridwidth = GridBagConstraints.REMAINDER;
    add( buttonPanel, c );
    c.gridwidth = 1;
  }
  
  //-- Close the data stream
  public void closeStream()
  {
    try {
      // Nulling the field after close lets openStream and the check after opening tell an open
      // writer from a closed one.
      if( dataStream != null ) {
        dataStream.close();
        dataStream = null;
      }
    }
    catch( IOException ioe)
    {
      System.err.println("Warning: " + ioe.getMessage() );
    }
  }
  
  //-- Open datastream
  public void openStream()
  {
    String fileName = fileNameTF.getText();
    
    System.out.println("Opening "+fileName);
    
    try {
      // Any writer still open is closed before a new one replaces it.
      if( dataStream != null )
      {
        dataStream.close();
        dataStream = null;
      }
      // A FileWriter given only a name truncates an existing file, so each Start begins a fresh
      // log whose first line is the column header.
      dataStream = new FileWriter( fileName );
      String descr = "DD/MM/YYYY HH:MM:SS , time , count0 , count1 , count2 , count3 , count4 , count5 , adc0 , adc1 , adc2 , adc3\n";
      dataStream.write( descr, 0, descr.length() );

    }
    catch( IOException ioe)
    {
      // A failed open leaves dataStream null, and Start goes back through Stop.
      System.err.println("Warning: " + ioe.getMessage() );
    }    
  }
  
  //-- Store the active file name as a user preference
  public void updatePreferences()
  {
    String fileName = fileNameTF.getText();
    
    prefs.put("fileName",fileName);
  }
  
  //-- Handle user interaction
  public void actionPerformed( ActionEvent ae )
  {
    String command = ae.getActionCommand();
    
    if( command == null )
      return;

    //-- START ------------------------------------------
    if( command.equals("start") )
    {
      // Stop is enabled before the open attempt because doClick on a disabled button does nothing,
      // and the failure path below depends on it.
      startButton.setEnabled( false );
      stopButton.setEnabled( true );
      pauseButton.setEnabled(true);
      resumeButton.setEnabled(false);
      
      // The name is saved before opening, so even a name that fails to open is remembered.
      updatePreferences();
      openStream();
      if( dataStream == null )
      {
        stopButton.doClick();
        return;
      }
      
      // Taken only after a successful open, so the first offset counts from the file's creation.
      loggingStartTime = (new Date()).getTime();
      progressBar.setIndeterminate(true);
    }
    
    //-- STOP -------------------------------------------
    else if( command.equals("stop") )
    {
      startButton.setEnabled( true );
      stopButton.setEnabled( false );
      pauseButton.setEnabled(false);
      resumeButton.setEnabled(false);
      
      updatePreferences();
      closeStream();
      // Clearing the indeterminate flag makes isLogging false and makes writeTimestamp skip any
      // further records.
      progressBar.setIndeterminate(false);
    }
    
    //-- PAUSE ------------------------------------------
    else if( command.equals("pause") )
    {
      startButton.setEnabled( false );
      stopButton.setEnabled( true );
      pauseButton.setEnabled(false);
      resumeButton.setEnabled(true);
      
      // Pause keeps the file open and changes only the flag, so records are skipped until Resume.
      progressBar.setIndeterminate(false);
    }
    
    //-- RESUME ------------------------------------------
    else if( command.equals("resume") )
    {
      startButton.setEnabled( false );
      stopButton.setEnabled( true );
      pauseButton.setEnabled(true);
      resumeButton.setEnabled(false);
      
      // loggingStartTime is not reset, so offsets keep counting through the pause: if logging
      // starts at T and pauses for 30 s, a record at T+40 s logs 40000.
      progressBar.setIndeterminate(true);
    }
    
    //-- BROWSE -----------------------------------------
    else if( command.equals("browse") )
    {
      JFileChooser chooser = new JFileChooser();
      if( chooser.showOpenDialog( DataLoggerControl.this ) == JFileChooser.APPROVE_OPTION )
      {
        // Only the text field changes; the name reaches preferences on the next Start or Stop.
        fileNameTF.setText( chooser.getSelectedFile().getAbsolutePath() );
      }
    }
    
    //-- INTERVAL ---------------------------------------
    else if( command.equals("interval") )
    {
      // Runs when Enter is pressed in the interval field, and the new value is saved at once.
      loggingInterval = Integer.parseInt( intervalTF.getText() );
      
      prefs.putInt("interval",loggingInterval);
    }
  }
  
  public int getLoggingInterval()
  {
    return loggingInterval;
  }
  
  //-- Write the time stamp
  public void writeTimestamp( Date d )
  {
    // Outside an active run nothing is written, so a paused session leaves no partial records.
    if( !progressBar.isIndeterminate() )
      return;
    
    long dt = d.getTime() - loggingStartTime;
    
    try {
      // Writes the day, month and four-digit year, a 24-hour hh:mm:ss time and the millisecond
      // offset, each followed by a comma, leaving the line open for the caller's fields; 2.5 s
      // after Start the offset is 2500.
      dataStream.write( String.format("%1$td/%1$tm/%1$tY %1$tT , %2$d ,", d, dt ) );
    }
    catch( IOException ioe)
    {
      System.out.println("Logging exception");
    }
  }
  
  public FileWriter getStream()
  {
    return dataStream;
  }
  
  //-- Flush out logging data
  public void flush()
  {
    try {
      // The newline ends the record begun by writeTimestamp, and flushing sends each record to the
      // file as it is written rather than when the file is closed.
      dataStream.write( "\n" );
      dataStream.flush();
    }
    catch( IOException ioe)
    {
      // A record that cannot be written ends the logging.
      System.out.println("Logging exception: " + ioe.getMessage());
      // Stop closes the stream and clears the logging state.
      stopButton.doClick();
    }
  }
  
  //-- Check if data logging is in progress
  public boolean isLogging()
  {
    // Reads the same flag that Start, Pause, Resume and Stop set.
    return( progressBar.isIndeterminate() );
  }
  
  //-- Push a new measurement into the strip charts
  public void updateCharts( Date d, double rate, double pressure )
  {
    // Each point is keyed by the calendar minute that contains d, so each series holds at most one
    // value per minute.
    rateChart.getSeries().add( new Minute( d ), rate );
    pressureChart.getSeries().add( new Minute( d ), pressure );
  }
}
