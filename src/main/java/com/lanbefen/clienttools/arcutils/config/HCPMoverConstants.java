package com.lanbefen.clienttools.arcutils.config;

/**
 * A collection of interfaces, constants, enumerations and other global identifiers that may be used by multiple classes or tasks in the Lanbefen Mover application.
 */
public interface HCPMoverConstants {

  /* JOB RUN-UPS */
  public static final String ACCEPT_DEFAULT = "Default";
  public static final String YES = "Yes";
  public static final String NO = "No";

  public static final String EMAIL_FREQUENCY_DAILY = "DAILY";
  public static final String EMAIL_FREQUENCY_HOURLY = "HOURLY";
  public static final String EMAIL_FREQUENCY_COMPLETION = "COMPLETION_ONLY";

  /* logging settings */
  public static final int LOGGING_PERIOD_MIN = 1;
  public static final int LOGGING_PERIOD_DEFAULT = 60;
  /**
   * The period range is 1 to 60 * 60 = 3600, with 60 as the default.
   */
  public static final int LOGGING_PERIOD_MAX = 60 * 60;

  /* UTF-8 charset support */
  public static final String SUPPORTED_CHARSET = "UTF-8";

  /* Hcp Special */
  public static final String HCP_ANON_USERNAME = "all_users";

  /* HCP REST Params */
  public static final String URL_PARAM_PRETTY_PRINT = "&prettyprint=true";

  /* Default / true / false setting */
  public static enum TriState {
    /**
     * DEFAULT maps to null, so callers of toBoolean must handle null as meaning no explicit
     * choice.
     */
    DEFAULT(null), YES(Boolean.TRUE), NO(Boolean.FALSE);
    
    private Boolean booleanVal;
    private TriState(Boolean booleanVal) {
      this.booleanVal = booleanVal;
    }

    public Boolean toBoolean() {
      return booleanVal;
    }
  }
}
