/*
 * Empty subclass of the Android message Handler that adds no behaviour of its own.
 */
package rw.mopay.Handler;

public class Handler extends android.os.Handler {

}
