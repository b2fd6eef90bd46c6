// Stand-in for the Paper API: an exception the server caught and reports.
package com.destroystokyo.paper.exception;

public class ServerException extends Exception {
    public ServerException(String message, Throwable cause) { super(message, cause); }
}
