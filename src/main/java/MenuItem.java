/*
 * Represents one row of a menu screen, where the type code decides how value is read and drawn:
 * plain text, a list entry picked by index, a nested item, a text-input buffer, a progress bar, or
 * an image with an optional text prefix. paint draws the optional grey label, then the row body,
 * then moves the Graphics origin down past the row so the caller can paint the next row straight
 * after. getHeight and getWidth size the same layouts without drawing. For an input row, paint
 * reads owner's selected and editing state to decide what text to show.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
    public final int type;
    public final Object value;
    /**
     * Optional caption drawn in light grey above the row; when set it adds the font height plus 2
     * pixels to the height and can widen the row.
     */
    public String label;

    /**
     * Menu holding this row; input rows check whether it has this row selected and is editing it,
     * and with no owner an input row is never masked and never shows the placeholder.
     */
    public MenuScreen owner;
    /**
     * Which entry of a String[] or MenuItem[] value is shown or measured; it must be a valid index
     * into that array.
     */
    public int index;
    public int color;
    /**
     * Bit value 2 makes an input row show asterisks instead of its text while it is not being
     * edited.
     */
    public int flags;
    public int lastIndex;
    public int textY;

    public Font font;
    public boolean focused;

    /**
     * color starts at -1, so the menu colours the row, and lastIndex at -1; textY of 7 is the
     * vertical offset used for every drawn line.
     */
    public MenuItem(int type, Object value)
    {
        textY = 7;
        color = -1;
        lastIndex = -1;

        this.type = type;
        this.value = value;

        font = GMIDlet.mediumFont;
    }

    public final void paint(Graphics g, int anchor)
    {
        int deltaY = 0;
        g.setFont(font);

        // The label uses the same textY offset, then the origin moves below it; deltaY records
        // that shift so the final translate does not count it twice.
        if(label != null)
        {
            // Keeps the caller's colour so the body is drawn in it rather than in the label grey.
            int foreColor = g.getColor();
            g.setColor(0xD3D3D3);

            deltaY = font.getHeight() + 2;
            g.drawString(label, 0, textY, anchor);

            g.translate(0, deltaY); //include label
            g.setColor(foreColor);
        }

        switch(type)
        {
            // A nested MenuItem or array of them paints itself and translates on its own, so the
            // final translate is skipped for those.
            case 0:
                if(value instanceof String)
                    g.drawString((String)value, 0, textY, anchor);
                else if(value instanceof String[])
                    g.drawString(((String[])value)[index], 0, textY, anchor);
                else if(value instanceof MenuItem)
                    ((MenuItem)value).paint(g, anchor);
                else
                    ((MenuItem[])value)[index].paint(g, anchor);
                break;

            case 1: // static text
                g.drawString((String)value, 0, textY, anchor);
                break;

            case 8: // selection
                int lineY = 0;

                int height = font.getHeight() + 2;

                // Draws every option, one per line spaced by the font height plus 2, the same line
                // count getHeight uses.
                for(int i = 0; i < ((String[])value).length; i++)
                {
                    g.drawString(((String[])value)[i], 0, textY + lineY, anchor);
                    lineY += height;
                }
                break;

            case 3: // input
                // get text
                StringBuffer buffer = getBuffer();
                // A non-empty hidden value is masked unless this is the row currently being
                // edited, so the real text shows only while typing; an empty buffer shows a
                // placeholder under the same rule, so an empty field being edited appears as empty
                // brackets.
                String valueText = buffer.toString();

                // check for hidden data
                if((flags & 2) != 0 && valueText.length() > 0 && owner != null && (owner.selected != this || !owner.editing))
                    valueText = "*****";

                if(valueText.length() == 0 && owner != null && (owner.selected != this || !owner.editing))
                    valueText = "...";

                // draw text
                valueText = "[ " + valueText + " ]";

                // An Object[] value holds a prefix in slot 0, drawn before the bracketed text, and
                // its buffer in slot 1, as getBuffer reads.
                if(value instanceof Object[])
                    g.drawString(((Object[])value)[0] + valueText, 0, textY, anchor);
                else
                    g.drawString(valueText, 0, textY, anchor);
                break;

            case 7: // progress bar
                g.setColor(0xD3D3D3);
                // Byte layout: [0] progress out of 100, [1] bar width, [2] bar height, and for a
                // longer value [3] a step added on each paint. The bar is centred on the origin,
                // starting at minus half the width.
                int prog = ((byte[])value)[0];

                // Three bytes draw a fill proportional to progress capped at 100: width 80 and
                // progress 50 fill 40 pixels starting at x -40.
                if(((byte[])value).length == 3)
                    g.fillRect(-((((byte[])value)[1]) >> 1), textY, (((byte[])value)[1]) * Math.min(prog, 100) / 100, ((byte[])value)[2]);
                else
                {
                    // Otherwise a block a quarter of the width slides across: width 80 gives a
                    // 20-pixel block whose x at progress 50 is 60*50/100 - 40 = -10.
                    int barW = (((byte[])value)[1]) >> 2;
                    // Each paint then adds byte 3 to the progress and stores it modulo 101, so
                    // with a positive step the value cycles through 0 to 100 and the block
                    // restarts at the left.
                    g.fillRect(((((byte[])value)[1]) - barW) * prog / 100 - ((((byte[])value)[1]) >> 1), textY, barW, ((byte[])value)[2]);

                    // update bar
                    prog += ((byte[])value)[3];
                    ((byte[])value)[0] = (byte)(prog % 101);
                }

                g.setColor(0xDDDDA0);
                g.drawRect(-((((byte[])value)[1]) >> 1), textY, (((byte[])value)[1]), ((byte[])value)[2]);
                break;

            case 6: // texture
                byte[] image = getImage();
                int imageX = 0;

                // An Object[] value draws its text prefix first and the image after it, as getWidth
                // sizes the row.
                if(value instanceof Object[])
                {
                    g.drawString((String)((Object[])value)[0], 0, textY, Graphics.TOP | Graphics.LEFT);
                    imageX = font.stringWidth((String)((Object[])value)[0]);
                }

                // A two-byte image array goes to GMIDlet.drawImageAt; longer arrays pass their
                // first five bytes to GMIDlet.drawTileFrame.
                if(image.length == 2)
                    GMIDlet.drawImageAt(image[0], imageX, textY, image[1]);
                else
                    GMIDlet.drawTileFrame(image[0], imageX, textY, image[1], image[2], image[3], image[4]);
                break;
        }

        if(type == 0 && (value instanceof MenuItem || value instanceof MenuItem[]))
            return;

        // The label shift is already applied, so getHeight minus deltaY leaves the body height,
        // plus textY as spacing: a text row with a 14-pixel font and no label advances 7 + 14 = 21
        // pixels.
        g.translate(0, textY + (getHeight() - deltaY));
    }

    /**
     * Input rows keep their text in a StringBuffer, held either as the value itself or in slot 1
     * of an Object[] after the prefix.
     */
    public final StringBuffer getBuffer()
    {
        return (value instanceof Object[]) ? (StringBuffer)((Object[])value)[1] : (StringBuffer)value;
    }

    /**
     * A texture row's image bytes: the value itself, or slot 1 of an Object[] after the text prefix.
     */
    private final byte[] getImage()
    {
        return (value instanceof byte[]) ? (byte[])value : (byte[])((Object[])value)[1];
    }

    /**
     * Input, widget, selection and type 5 rows can take focus; static text, progress bars and
     * textures cannot.
     */
    public final boolean isSelectable()
    {
        return (type == 3 || type == 0 || type == 8 || type == 5);
    }

    /**
     * Body height plus any label, excluding the textY spacing that paint adds; types without a
     * case count only the label.
     */
    public final int getHeight()
    {
        // include label
        int deltaY = 0;

        if(label != null)
            deltaY = font.getHeight() + 2;

        switch(type)
        {
            case 0: // widget
            case 1: // static text
            case 3: // input
                if(value instanceof MenuItem)
                    return deltaY + ((MenuItem)value).getHeight();
                else if(value instanceof MenuItem[])
                    return deltaY + (((MenuItem[])value)[index]).getHeight();
                else
                    return deltaY + font.getHeight();

            case 6: // texture
                byte[] image = getImage();

                // Two-byte images use the full image height; longer ones divide it by byte 2, so
                // an image 64 tall with byte 2 of 4 gives 16.
                if(image.length == 2)
                    return deltaY + GMIDlet.imageHeight(image[0]);
                else
                    return deltaY + GMIDlet.imageHeight(image[0]) / image[2];

            case 8: // selection
                return deltaY + ((String[])value).length * (font.getHeight() + 2);

            case 7: // progress bar
                return deltaY + ((byte[])value)[2];
        }
        return deltaY;
    }

    /**
     * Widest part of the row, never less than the label; input and progress rows count only their
     * label, and with no label they return 0.
     */
    public final int getWidth()
    {
        int prefW = 0;

        switch(type)
        {
            case 0: // widget
            case 1: // static text
                if(value instanceof String)
                    prefW = font.stringWidth((String)value);
                else if(value instanceof String[])
                    prefW = font.stringWidth(((String[])value)[index]);
                else if(value instanceof MenuItem)
                    prefW = ((MenuItem)value).getWidth();
                else if(value instanceof MenuItem[])
                    prefW = (((MenuItem[])value)[index]).getWidth();
                break;

            case 6: // texture
                int labelW = 0;
                byte[] buffer;

                if(value instanceof byte[])
                    buffer = (byte[])value;
                else
                {
                    labelW = font.stringWidth((String)((Object[])value)[0]);
                    buffer = (byte[])((Object[])value)[1];
                }

                // As in getHeight, longer image arrays divide the image size, here the width by
                // byte 1, and any text prefix width is added.
                if(buffer.length == 2)
                    prefW = labelW + GMIDlet.imageWidth(buffer[0]);
                else
                    prefW = labelW + GMIDlet.imageWidth(buffer[0]) / buffer[1];
                break;

            case 8: // selection
                String[] items = (String[])value;
                for(int i = 0; i < items.length; i++)
                    prefW = Math.max(prefW, font.stringWidth(items[i]));
                break;
        }

        // check label
        if(label != null)
            prefW = Math.max(prefW, font.stringWidth(label));
        
        return prefW;
    }
}
