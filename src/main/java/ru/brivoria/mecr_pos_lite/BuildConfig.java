package ru.brivoria.mecr_pos_lite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.brivoria.mecr_pos_lite";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "3.71";
  public static final boolean METRICA = true;
}
