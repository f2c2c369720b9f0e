package jp.co.ralsato.j2g.okinawa2go;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.ralsato.j2g.okinawa2go";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "7.00.03";
}
