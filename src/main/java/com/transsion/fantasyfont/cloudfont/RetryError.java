/*
 * Checked exception whose fixed message reports that the maximum retry count was exceeded.
 */
package com.transsion.fantasyfont.cloudfont;

class RetryError extends Exception {
    private static final long serialVersionUID = 7133671922846416305L;

    public RetryError() {
        super("Maximum retry exceeded");
    }
}
