package it.soltaria.mobile.legalmail;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "it.soltaria.mobile.legalmail";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 20210607;
  public static final String VERSION_NAME = "3.4.4";
  public static final String BASE_URL = "https://api.mailservice.example/mail-api/";
  public static final String JALVEREX_ACC_ID = "JALVEREX_ACCOUNT_ID";
  public static final String JALVEREX_SERV_ID = "JALVEREX_SERVICE_ID";
  public static final boolean JALVEREX_ENABLED = true;
  public static final boolean MOCK_ENABLED = false;
  public static final boolean PUSH_NOTIFICATION_ENABLED = true;
}
