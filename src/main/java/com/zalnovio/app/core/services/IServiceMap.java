package com.zalnovio.app.core.services;

/** The backend's services by name. */
public interface IServiceMap {

    IServiceMapEntry getServiceEntry(String key);

    interface IServiceMapEntry {
        String getUrl();
    }
}
