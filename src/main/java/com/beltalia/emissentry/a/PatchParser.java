/*
 * Reads the patch asset as XML with a pull parser and turns it into Patch objects, each holding
 * SqlBatch lists of statement strings. Start tags open a new patch or batch, and text events are
 * remembered. End tags attach the finished statement, batch or patch to its parent, so the file
 * must nest Statement inside SqlBatch inside Patch.
 */
package com.beltalia.emissentry.a;

import android.content.Context;

import com.beltalia.emissentry.a.ResourceIds.Ids;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *      Used for the automated parsing of the
 *      patch file in the <b><i>assets</i></b> directory.
 */
final class PatchParser {


    //<editor-fold desc="Class fields">

    private List<Patch> patches = new ArrayList<Patch>();
    private Context context = null;

    /**
     * Work in progress between parser events: the patch and batch being filled, and the latest
     * text seen.
     */
    private Patch     currentPatch = null;
    private SqlBatch currentBatch = null;
    private String   currentText = null;

    //</editor-fold>


    //<editor-fold desc="Class constructor">

    PatchParser(Context context)
    {
        this.context = context;
    }

    //</editor-fold>


    //<editor-fold desc="Protected functionality">

    /**
     *      Parses the patch file and returns the patches it contains.
     *      Parsing errors leave the list as read so far.
     */
    final List<Patch> parse()
    {
        // The stream is closed by try-with-resources whether parsing finishes or fails. Patches
        // accumulate in a field, so a second call on the same parser appends to the same list
        // again.
        try (InputStream input = context.getAssets().open(context.getResources().getString(Ids.patchFileName)))
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(input, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String name = parser.getName();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // Start a new patch or batch
                        if (name.equalsIgnoreCase("Patch"))
                        {
                            currentPatch = new Patch();
                            // A missing or non-numeric DatabaseVersion makes parseInt throw
                            // NumberFormatException, which the catches below do not handle; the
                            // same holds for ExecutionOrder.
                            currentPatch.version = Integer.parseInt(parser.getAttributeValue(null, "DatabaseVersion"));
                        }

                        if (name.equalsIgnoreCase("SqlBatch"))
                        {
                            currentBatch = new SqlBatch();
                            currentBatch.order = Integer.parseInt(parser.getAttributeValue(null, "ExecutionOrder"));
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Whitespace between tags is also a text event, so this keeps only the
                        // text read last, which for a Statement is its body just before the end
                        // tag.
                        currentText = parser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("Patch"))
                        {
                            patches.add(currentPatch);
                        }

                        if (name.equalsIgnoreCase("SqlBatch"))
                        {
                            currentPatch.batches.add(currentBatch);
                        }

                        if (name.equalsIgnoreCase("Statement"))
                        {
                            currentBatch.statements.add(currentText.trim());
                        }
                        break;
                }
                eventType = parser.next();
            }

        }
        catch (XmlPullParserException e)
        {
        }
        catch (IOException ie)
        {
        }

        return patches;
    }

    //</editor-fold>

}
