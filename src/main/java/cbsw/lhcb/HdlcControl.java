package cbsw.lhcb;

/**
 * HDLC unnumbered frames sent to the GBT-SCA, with their control bytes.
 */
public enum HdlcControl {
  UF_SABM(0x2F), // connect
  UF_RSET(0x8F); // reset

  /**
   * The control byte for each frame, fixed per constant and never changed.
   */
  final int code;

  HdlcControl(int code) {
    this.code = code;
  }
}
