// Replacement for ftp4j's FTPException (no registry serves ftp4j here): an FTP server refused a command.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
    public FTPException(int code, String message) {
        // Unlike ftp4j, there is no getCode(); the code only starts the message.
        super(code + " " + message);
    }
}
