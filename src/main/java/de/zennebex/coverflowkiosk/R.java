package de.zennebex.coverflowkiosk;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int kiosk_coverflow_swipe_refresh = 0x7d010000;
    public static final int picker = 0x7d010001;
  }

  public static final class layout {
    private layout() {}

    public static final int kiosk_cover_flow = 0x7d020000;
  }
}
