package com.zalnovio.app.data;

/** The app's own data: label, link, direction. */
public interface IAppData {

    boolean isRtl();

    String getApplicationLabel();

    String getApplicationLink();
}
