package org.jpedal.external;

/**
 * Error tracker polled while a page decodes: r true stops decoding.
 */
public interface j {

    void o(String message);

    String p();

    boolean q();

    boolean r(int page, int type);

    void s(int page);

    void t(int page);
}
