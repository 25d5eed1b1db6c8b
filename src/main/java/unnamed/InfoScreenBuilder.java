package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * Builds the items for an info screen.
 */
public final class InfoScreenBuilder {

    /** The source object that supplies the info to the screen */
    private LicenceManager source;

    /** Whether the display shows colour; passed to the source when asking for the product name */
    private boolean color;

    private static Font fontTitle;
    private static Font fontBody;
    private static Font fontSmall;

    /**
     * @param source the source object containing the info
     * @param color passed to the source when asking for the product name
     */
    public InfoScreenBuilder (LicenceManager source, boolean color) {
        this.source = source;
        this.color = color;
    }

    /**
     * Builds the items for the info screen
     * @return an array of Items
     */
    public final Object[] buildItems() {

        // The three fonts are shared by all builders and created once, on the first build; later
        // builds reuse them.
        if (fontTitle == null) {
            fontTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    Font.SIZE_LARGE);
            fontBody = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_MEDIUM);
            fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
        }

        Vector out = new Vector();
        
        Image image = null;
        // The product name is used as the image name; when no image loads, the screen simply
        // starts with the header.
        if ((image = LicenceManager.loadImage(this.source.productName(color)))
            != null) {
            out.addElement (new ImageItem("",image,ImageItem.LAYOUT_2 | ImageItem.LAYOUT_NEWLINE_BEFORE
                | ImageItem.LAYOUT_NEWLINE_AFTER | ImageItem.LAYOUT_CENTER,null));
        }

        addHeader(out);

        this.source.addLicensedUntil(out);

        String imei;
        if ((imei = this.source.getImei()) != null) {
            // A leading newline puts the ID on its own line; with no IMEI an empty string is still
            // added, so it becomes an empty label.
            imei = "\nID " + imei;
        } else {
            imei = "";
        }
        out.addElement(imei);

        out.addElement("mlib " + Version.version);


        // Only a FormField source that reports itself required adds its upgrade message, split
        // into items by CommandSet.
        FormField licence;
        if (this.source instanceof FormField &&
            (licence = (FormField) this.source).isRequired()) {

            String message = licence.getUpgradeMessage();
            Object[] items = CommandSet.toItems(message);
            for (int i=0; i<items.length; i++) {
                out.addElement(items[i]);
            }
        }

        String appId = this.source.getAppId();
        TextLabel label = new TextLabel (null, appId);
        label.setFont (fontSmall);
        label.setLayout (Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_CENTER);
        out.addElement (label);

        // The product code is prefixed here so the conversion loop below can recognise the url by
        // its prefix and leave it as a string.
        String url = "http://" + this.source.getProductCode();

        // Turn plain text (but not the url) into labels
        for (int i=0, max=out.size(); i<max; i++) {
            Object next;
            if (((next=out.elementAt(i)) instanceof String)) {
                String text = (String)next;
                if (!text.startsWith("http://")) {
                    TextLabel body = new TextLabel(text, fontBody,
                            ThemeColors.foregroundColor);
                    body.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
                        | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_CENTER);
                    out.setElementAt(body, i);
                }
            }
        }

        // url
        out.addElement(new Integer (3401));
        out.addElement(url);

        Object[] outArray = new Object[out.size()];
        out.copyInto(outArray);

        return outArray;
    }

    /**
     * Add the title lines to the vector.
     */
    private void addHeader(Vector out) {
    
        PlatformHost host = this.source.getPlatform();
        String version;

        String pack = (version = host.getVersion())!=null ?
                     "v" + version : "";
    
        String vendor = host.getVendor();
        String buildTag = Version.tag;
        // The vendor is compared case-insensitively with the build tag, which is dropped when
        // they match.
        String vendorTagName = vendor.toUpperCase();
        
        if (vendorTagName.equals(buildTag.toUpperCase()))
            buildTag = "";
    
        String extra = "";
    
        if (this.source instanceof FormField)
            extra = ((FormField) source).getHint();
    
        String buildId = Integer.toString(Version.buildNumber);
        while (buildId.length() < 4) buildId = "0" + buildId;
        buildId = Version.buildDate + " " + buildId;
        StringBuffer buf = new StringBuffer (buildId);
        // The inserts assume buildDate holds the date and time without separators; positions count
        // the characters already inserted, so each later index is shifted by the earlier dashes.
        buf.insert (4, '-');
        buf.insert (7, '-');
        buf.insert (13, ':');
    
        TextLabel vendorLabel = new TextLabel(vendor, fontTitle,
                                         16711680);
    
        vendorLabel.setLayout (Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_CENTER);
    
        out.addElement (vendorLabel);
    
        String res = " " + pack;
        res = res + (buildTag.length() == 0 ? "" : " " + buildTag);
        // Extra is empty unless the source is a FormField; a null hint would be appended as the
        // text "null".
        res = res + " " + extra;
        out.addElement (res);

        out.addElement (buf.toString());
    }
}
