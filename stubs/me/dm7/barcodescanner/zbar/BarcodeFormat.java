// Stand-in for the dm7 ZBar scanner (a camera device): a symbology; the stand-in reads every code it is given.
package me.dm7.barcodescanner.zbar;

public class BarcodeFormat {
    public static final BarcodeFormat EAN13 = new BarcodeFormat();
}
