// Stand-in for the dm7 ZBar scanner (a camera device): one decoded code.
package me.dm7.barcodescanner.zbar;

/**
 * Unlike dm7's Result, this one carries no barcode format.
 */
public class Result {
    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
