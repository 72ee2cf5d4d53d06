// Stand-in for the code scanner library's CodeScannerView: a frame that holds the scanner built with it.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {

    private CodeScanner scanner;

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setScanner(CodeScanner scanner) {
        this.scanner = scanner;
    }

    // The scanner most recently built with this view, or null.
    public CodeScanner getScanner() {
        return scanner;
    }
}
