// Stand-in for the QR generator library's QRGContents (content type names).
package androidmads.library.qrgenearator;

public final class QRGContents {

    private QRGContents() {
    }

    public static final class Type {
        public static final String TEXT = "TEXT_TYPE";

        private Type() {
        }
    }
}
