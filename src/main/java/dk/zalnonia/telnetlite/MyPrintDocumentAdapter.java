/*
 * Renders the terminal screen held in a tnvid buffer as a one-page PDF for the Android print
 * framework. onLayout opens a fresh PrintedPdfDocument sized to the chosen attributes and reports
 * a single page. onWrite then draws that page, writes the PDF to the destination and closes the
 * document. The two calls share mPdfDocument, so every onWrite must follow an onLayout that left
 * it open. drawPage picks the largest monospace text size that fits the screen inside a 54-point
 * margin, prints each cell as a character, and turns reverse-video cells from '_' to '~' into
 * box-drawing lines.
 */
package dk.zalnonia.telnetlite;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

class MyPrintDocumentAdapter extends PrintDocumentAdapter {

    Activity activity;

    public MyPrintDocumentAdapter(Activity context, tnvid vram) {
        this.activity = context;
        this.vram = vram;
    }
    /**
     * Screen buffer read row by row in drawPage; its WIDTH and HEIGHT decide the font size.
     */
    tnvid vram;

    /**
     * Created in onLayout, then closed and set to null at the end of each onWrite, whether that
     * write finishes, fails or is cancelled.
     */
    PrintedPdfDocument mPdfDocument;

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle extras) {

        // Create a new PdfDocument with the requested page attributes, closing the last layout's
        if (mPdfDocument != null) mPdfDocument.close();
        mPdfDocument = new PrintedPdfDocument(activity, newAttributes);

        // Respond to cancellation request
        if (cancellationSignal.isCanceled() ) {
            Log.e("TN5250", "cancel");
            callback.onLayoutCancelled();
            return;
        }
        // The page count is fixed at one whatever the attributes. The true argument tells the
        // framework the content changed, so it asks for a new write.
        PrintDocumentInfo info = new PrintDocumentInfo
                .Builder("print_output.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        // Content layout reflow is complete
        callback.onLayoutFinished(info, true);

        Log.e("TN5250", "onLayout A");
    }
    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {

        Log.e("TN5250", "onWrite");
        // The screen is always printed as a single page
        PdfDocument.Page page = mPdfDocument.startPage(1);

            // check for cancellation
            if (cancellationSignal.isCanceled()) {
                // The started page is finished before the document is closed and dropped; the next
                // print needs a new onLayout.
                callback.onWriteCancelled();
                mPdfDocument.finishPage(page);
                mPdfDocument.close();
                mPdfDocument = null;
                return;
            }
            // Draw page content for printing
            drawPage(page);

            // Rendering is complete, so page can be finalized.
            mPdfDocument.finishPage(page);
        // Write PDF document to file
        try {
            // An IOException reports failure and returns before onWriteFinished; the finally block
            // closes the document on both paths.
            mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            Log.e("TN5250", "onWrite A");
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            mPdfDocument.close();
            mPdfDocument = null;
        }
        // Signal the print framework the document is complete
        callback.onWriteFinished(pageRanges);
        Log.e("TN5250", "onWrite B");

    }
    /**
     * Draws the whole screen onto one PDF page. Cell (i, j), both 1-based, spans x from
     * (j-1)*width to j*width and y from (i-1)*height2 to i*height2, shifted by fø+50 = 54 points
     * on each axis.
     */
    private void drawPage(PdfDocument.Page page) {
        int j;
        Canvas canvas = page.getCanvas(); // canvas - width/height i givet points, ikke pixel. 72 point pr tomme.

        PdfDocument.PageInfo pageInfo = page.getInfo();
        int w = pageInfo.getPageWidth();
        int h = pageInfo.getPageHeight();

        // Orientation is taken from the page size, not from the print attributes, and stored in
        // the shared config; a square page counts as portrait.
        if (w > h)
            myconfig.print_landscape = true;
        else
            myconfig.print_landscape = false;

        Log.e("TN5250", "drawPage w = "+w+" h "+h);

        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setFakeBoldText(true);


        boolean fit=true;
        int size =4;


        // Grow the text size until the screen no longer fits the page, then step back one size
        while (fit) {
            textPaint.setTextSize(size);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float[] widths = new float[1];
            int count = textPaint.getTextWidths("W",widths);
            int width = (int) Math.ceil(widths[0]);

            int height = (int) Math.ceil(metrics.descent - metrics.top);
            Rect bounds = new Rect();
            // Row pitch is the height of the bounds of the sample's first ten characters, which
            // mix tall and descending glyphs, plus two points of spacing.
            textPaint.getTextBounds("Wq!^,.0=}]QQQQ",0,10,bounds);
            int height2 = bounds.height() + 2;

            // The 108 is two margins of fø+50 = 54 points. For example, with a glyph 7 points wide
            // and an 80-column screen, 7*80+108 = 668 exceeds a 612-point portrait width, so that
            // size is rejected.
            if ( (width*vram.WIDTH + 108) > w )
                fit=false;
            if ( (height2*vram.HEIGHT + 108) > h )
                fit=false;
            // Starting from 4, the chosen size ends up one less than the first size that overflows
            // either axis; for example, if 10 overflows, 9 is used.
            if ( fit==false)
            {
                size--;
            }
            else
            {
                size++;
            }

        }
        // Measurements are repeated at the chosen size because the loop's last values belong to
        // the rejected size.
        textPaint.setTextSize(size);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float[] widths = new float[1];
        int count = textPaint.getTextWidths("W",widths);
        int width = (int) Math.ceil(widths[0]);

        int height = (int) Math.ceil(metrics.descent - metrics.top);
        Rect bounds = new Rect();
        textPaint.getTextBounds("Wq!^,.0=}]QQQQ",0,10,bounds);
        int height2 = bounds.height() + 2;

        textPaint.setStrokeWidth(1);

        // Descent is truncated to whole points and subtracted from each row bottom to place the
        // baseline, so descenders stay inside the row.
        int d= (int) metrics.descent;
        int a = (int) metrics.ascent;

        // Indexed from 1 to WIDTH to match the screen columns; slot 0 is never written.
        char[] p = new char[vram.WIDTH+1];
        int fø=4;
        // For each row, all characters are first decoded into p, and then each cell is drawn.
        for (int i = 1 ; i <= vram.HEIGHT ; i++) {
            int[] scr_row = vram.read_line(i);
            for (j = 1 ; j <= vram.WIDTH ; j++) {
                // The low byte is the character. Attribute bits such as DISPLAY_REVERSE and
                // DISPLAY_UNDERSCORE are tested on the full value.
                p[j] = (char) (scr_row[j] & 0xFF);
                if (p[j] == 0x80)
                    p[j] = 0x20ac; // 0x80 is printed as the euro sign
            }

            for (j = 1; j <= vram.WIDTH; j++) {
                    int at = scr_row[j];
                // Det er en farve

                int col1 = 0xFF000000;
                // Every cell is drawn in opaque black; reverse video is not rendered as inverted
                // colour.
                textPaint.setColor(col1);
                char c;

                // Reverse video characters from '_' to '~' are drawn as line graphics
                if ( (at & vram.DISPLAY_REVERSE) != vram.DISPLAY_REVERSE || (c = p[j])< '_' || c >=0x7f) {
                    // Draws one character at the cell's left edge, with its baseline at the row
                    // bottom minus the descent. This branch also covers the euro sign, since
                    // 0x20ac is above 0x7f.
                    canvas.drawText(p, j, 1, fø + 50 + (j - 1) * width, fø + 50 + i * height2 - d, textPaint);
                }
                else
                {
                    switch (c)
                    {
                        // The line cases use the cell centre at width/2 and height2/2; 'x' is a
                        // full vertical line through the centre.
                        case 'x':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width/2, (i - 1) * height2, (j - 1) * width +width/2, i * height2);
                            break;
                        }
                        // 'l' and 'm' join the right half of the middle line to the lower or upper
                        // half of the vertical, forming corners that open to the right.
                        case 'l':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width/2, (i - 1) * height2+height2/2, j * width, (i - 1) * height2+height2/2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width/2, (i - 1) * height2+height2/2, (j - 1) * width+width/2, i * height2);
                            break;
                        }
                        case 'm':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width+width/2, (i - 1) * height2, (j - 1) * width+width/2, (i - 1) * height2+height2/2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width/2, (i - 1) * height2 + height2 / 2, j * width, (i - 1) * height2 + height2 / 2);
                            break;
                        }

                        // 'k' and 'j' are the mirrored corners, joining the left half of the
                        // middle line to the lower or upper half of the vertical.
                        case 'k':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width, (i - 1) * height2 + height2 / 2, (j - 1) * width + width/2, (i - 1) * height2 + height2 / 2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width/2, (i - 1) * height2 + height2 / 2, (j - 1) * width + width/2, i * height2);
                            break;
                        }
                        case 'j':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width, (i - 1) * height2 + height2 / 2, (j - 1) * width + width/2, (i - 1) * height2 + height2 / 2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width / 2, (i - 1) * height2, (j - 1) * width + width / 2, (i - 1) * height2 + height2 / 2);
                            break;
                        }
                        // 't' and 'u' are a full vertical with a half line to the right or left.
                        // 'w' and 'v' are a full horizontal with a half line down or up. 'n' is a
                        // full cross.
                        case 't':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width/2, (i - 1) * height2, (j - 1) * width + width/2, (i - 1) * height2 + height2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width/2, (i - 1) * height2 + height2 / 2, j * width, (i - 1) * height2 + height2 / 2);
                            break;
                        }

                        case 'w':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width , (i - 1) * height2 + height2 / 2, j * width, (i - 1) * height2 + height2/2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width / 2, (i - 1) * height2 + height2 / 2, (j - 1) * width+ width / 2, i * height2);
                            break;
                        }

                        case 'v':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width , (i - 1) * height2 + height2 / 2, j * width, (i - 1) * height2 + height2/2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width / 2, (i - 1) * height2, (j - 1) * width + width / 2, (i - 1) * height2 + height2/ 2);
                            break;
                        }

                        case 'n':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width , (i - 1) * height2 + height2 / 2, j * width, (i - 1) * height2 + height2 / 2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width / 2, (i - 1) * height2, (j - 1) * width + width / 2,i * height2);
                            break;
                        }

                        case 'u':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + width / 2, (i - 1) * height2, (j - 1) * width + width / 2, i * height2);
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width , (i - 1) * height2 + height2 / 2, (j - 1) * width + width / 2, (i - 1) * height2+ height2 / 2);
                            break;
                        }
                        // 'q', 'r' and 'p' all draw the full middle line. 's' draws a line two
                        // points above the cell bottom, and 'o' draws one along the cell top.
                        case 'q':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width, (i - 1) * height2 + height2 / 2, j * width, (i - 1) * height2 + height2 / 2);
                            break;
                        }

                        case 's':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width, i * height2 - 2, j * width, i * height2 - 2 );
                            break;
                        }
                        case 'r':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width, (i - 1) * height2 + height2 / 2, j * width, (i - 1) * height2 + height2 / 2);
                            break;
                        }
                        case 'p':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width, (i - 1) * height2 + height2 / 2, j * width, (i - 1) * height2 + height2 / 2);
                            break;
                        }
                        case 'o':
                        {
                            do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width, (i - 1) * height2, j * width, (i - 1) * height2 );
                            break;
                        }

                        // Fills the cell with vertical lines one point apart; with width 6 that is
                        // six lines at offsets 0 to 5.
                        case 'a':
                        {
                            for (int te = 0; te < width; te++)
                                do_a_line(canvas, textPaint, fø + 50, fø + 50, (j - 1) * width + te, (i - 1) * height2, (j - 1) * width + te,i * height2);
                            break;
                        }

                        // Other characters in the range, such as '_' or 'b', leave the cell blank.
                        default:
                        {
                            break;
                        }
                    }
                }

                // The underscore applies to any cell, reverse or not, and is drawn after the
                // character or line graphic, one point above the row bottom.
                if ( (at & vram.DISPLAY_UNDERSCORE) == vram.DISPLAY_UNDERSCORE)
                {
                    canvas.drawLine(fø + 50 + (j - 1) * width, i * height2 - 1 + fø + 50, fø + 50 + j * width, i * height2 - 1 + fø + 50, textPaint);
                }

            }
        }

    }

    /**
     * Draws a segment given in cell-grid coordinates, offsetting both ends by w horizontally and h
     * vertically; every caller passes the 54-point margin for both.
     */
    void do_a_line(Canvas canvas, Paint textPaint, int w, int h, int x1, int y1, int x2, int y2)
    {
        canvas.drawLine(x1+w,y1+h,x2+w,y2+h,textPaint);
    }
}
