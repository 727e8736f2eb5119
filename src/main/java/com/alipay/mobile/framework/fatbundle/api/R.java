package com.alipay.mobile.framework.fatbundle.api;

public final class R {
  private R() {}

  public static final class layout {
    public static final int transient_notification = 2131296301;
    public static final int generic_progress_dialog = 2131296289;

    private layout() {}
  }
  public static final class drawable {
    public static final int simple_toast_bg = 2131099771;

    private drawable() {}
  }
  public static final class string {
    public static final int businessStop = 2131427372;
    public static final int extract_failed_no_space = 2131427393;
    public static final int confirm = 2131427380;
    public static final int extract_failed_default = 2131427392;

    private string() {}
  }
  public static final class id {
    public static final int body = 2131165218;
    public static final int message = 2131165278;

    private id() {}
  }
}
