// Stand-in for the Presage SDK's FormatException (io.presage.formats): an ad format that can't be shown.
package io.presage.formats;

public final class FormatException extends Exception {

    public FormatException(int code) {
        super("format error " + code);
    }
}
