package kr.co.daltezo.exifcamera;

/**
 * 앱 리소스 식별자.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131427328;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131558405;
  }

  public static final class drawable {
    private drawable() {}

    public static int camera_brand = 2131099742;

    public static int ic_camera = 2131099771;

    public static int ic_brand_foreground = 2131099764;
  }
}
