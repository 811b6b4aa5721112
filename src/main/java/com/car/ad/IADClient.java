/*
 * Declares the client id, token, city, model, time and ad directory path that an implementer
 * supplies.
 */
package com.car.ad;

public interface IADClient {
    long getClientID();

    String getClientToken();

    String getClientCity();

    String getClientModel();

    long getClientTime();

    String getClientADDirPath();
}
