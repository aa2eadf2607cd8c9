/*
 * Routes drawing commands, given as JSON objects with a "cmd" field, to one or two
 * CanvasController views chosen by the current draw target. One shared instance holds the target,
 * the video and canvas controllers, and a listeners list built from them; setVideoListener,
 * setCanvasListener and a "drawing-to" command each rebuild that list, so they may arrive in any
 * order. dispatchCommand picks a handler by the command string. Each handler reads its JSON
 * fields, turns colour, anchor and aspect names into values through the parse helpers, and calls
 * the matching CanvasController method on every non-null listener. A bad field is printed and the
 * command is dropped.
 */
package com.galvoto.kiddocode.canvas;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CanvasController2
{
    //
    // static instance
    //
    private static CanvasController2 instance = null;
    /**
     * Private, so getInstance is the only way to get the controller.
     */
    private CanvasController2 ()
    {
    }
    /**
     * Creates the instance on the first call. It is synchronized so that two threads calling at
     * once cannot create two instances.
     */
    public static synchronized CanvasController2 getInstance()
    {
        if (instance == null)
            instance = new CanvasController2();
        return instance;
    }

    //
    // instance variables
    //
    private enum DrawTarget
    {
        video,
        canvas,
        both
    };
    /**
     * Starts as both, so until a drawing-to command arrives every command reaches the video and
     * canvas controllers alike. resetTarget returns it to this value.
     */
    private DrawTarget drawTarget = DrawTarget.both;


    //
    // output sink
    //
    public interface OutputSink
    {
        public void write (String text);
    };
    /**
     * Optional receiver for text output; null means none is attached.
     */
    private OutputSink outputSink;
    public void setOutputSink (OutputSink newSink)
    {
        outputSink = newSink;
    }
    /**
     * While no sink is attached, for example after detachOutputSink, the text is dropped without
     * error.
     */
    public void sendOutput (String text)
    {
        if (outputSink != null)
            outputSink.write(text);
    }
    public void detachOutputSink()
    {
        outputSink = null;
    }

    //
    // output Canvas
    //
    private CanvasController videoListener;
    private CanvasController canvasListener;
    /**
     * Derived from drawTarget and the two controllers by rebuildListeners. It can hold null
     * entries when the chosen controller has not been set yet, which is why every loop below
     * checks for null. For example, with target both and only the canvas controller set, it holds
     * [null, canvas].
     */
    private List<CanvasController> listeners = new ArrayList<CanvasController>();
    /**
     * Replacing a controller rebuilds the list at once, so the change applies from the next
     * command.
     */
    public void setVideoListener (CanvasController listener)
    {
        videoListener = listener;
        rebuildListeners();
    }
    public void setCanvasListener (CanvasController listener)
    {
        canvasListener = listener;
        rebuildListeners();
    }
    /**
     * Clears and refills the list from drawTarget. The both case has no break: it adds the video
     * controller and falls through to add the canvas controller, giving two entries, while video
     * and canvas give one entry each.
     */
    private void rebuildListeners()
    {
        listeners.clear();
        switch (drawTarget)
        {
            case both:
                listeners.add(videoListener);
            case canvas:
                listeners.add(canvasListener);
                break;
            case video:
                listeners.add(videoListener);
                break;
        }
    }

    /**
     * Handles "drawing-to". "video" or "canvas" selects that single controller, and any other
     * string selects both. A missing "value" throws JSONException, which is printed and leaves the
     * target and list unchanged.
     */
    private void setDrawingTarget (JSONObject json)
    {
        try
        {
            String value = json.getString("value");
            if (value != null)
            {
                if (value.equals("video"))
                    drawTarget = DrawTarget.video;
                else if (value.equals("canvas"))
                    drawTarget = DrawTarget.canvas;
                else
                    drawTarget = DrawTarget.both;
                // Rebuilding here makes the new target apply to the very next command.
                rebuildListeners();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------------------------
    //
    // INTERFACE BETWEEN COMMANDS AND VIEW (CANVAS)
    //

    public void resetAll()
    {
        // Resetting the target is the only step this performs.
        resetTarget();
    }

    public void resetTarget()
    {
        // The target is set back to both before the reset loop, so reset reaches both registered
        // controllers, not only the ones the last drawing-to chose.
        drawTarget = DrawTarget.both;
        rebuildListeners();
        for (CanvasController l : listeners)
        {
            if (l != null)
                l.reset();
        }
    }

    //
    // top-level dispatcher
    //
    public void dispatchCommand (JSONObject json)
    {
        // cmd stays null when the field is missing, so the command is skipped after the exception
        // is printed.
        String cmd = null;
        try
        {
            cmd = json.getString("cmd");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (cmd != null)
        {
            // Matches are exact and case-sensitive. A name not in this chain is logged as
            // unhandled and nothing is drawn. Note the mapping of the two grid commands:
            // "clear-grid" goes to each listener's clearDrawings and "hide-grid" goes to
            // clearGrid.
            if (cmd.equals("drawing-to"))
                setDrawingTarget(json);
            else if (cmd.equals("use-coordinate"))
                useCoordinate(json);
            else if (cmd.equals("z-index"))
                setZIndex(json);
            else if (cmd.equals("clear-z-index"))
                clearZIndex();
            else if (cmd.equals("clear-canvas"))
                clearCanvas();
            else if (cmd.equals("clear-grid"))
                clearGrid();
            else if (cmd.equals("hide-grid"))
                hideGrid();
            else if (cmd.equals("draw-grid"))
                drawGrid(json);
            else if (cmd.equals("grid-size"))
                setGridSize(json);
            else if (cmd.equals("line-color"))
                setLineColor(json);
            else if (cmd.equals("draw-line"))
                drawLine(json);
            else if (cmd.equals("font-size"))
                setFontSize(json);
            else if (cmd.equals("text-color"))
                setTextColor(json);
            else if (cmd.equals("write-text"))
                writeText(json);
            else if (cmd.equals("update-text"))
                updateText(json);
            else if (cmd.equals("symbol-color"))
                setSymbolColor(json);
            else if (cmd.equals("draw-symbol"))
                drawSymbol(json);
            else if (cmd.equals("clear-symbol"))
                clearSymbol(json);
            else if (cmd.equals("background-color"))
                setBackgroundColor(json);
            else if (cmd.equals("draw-image"))
                drawImage(json);
            else if (cmd.equals("move-image"))
                moveImage(json);
            else if (cmd.equals("play-sprite"))
                playSprite(json);
            else if (cmd.equals("update-image"))
                updateImage(json);
            else
                Log.e("SK_SKMedia", "*** unhandled command: " + cmd);
        }
    }

    //
    // Utilities
    //
    private int parseColor (String colorStr)
    {
        int result;  // opaque black is a good default
        // Only seven lowercase names are recognised. "Blue" or an unknown name falls through to
        // black, so a misspelt colour draws in black rather than stopping the command.
        if (colorStr.equals("blue"))
            result = Color.BLUE;
        else if (colorStr.equals("gray"))
            result = Color.GRAY;
        else if (colorStr.equals("green"))
            result = Color.GREEN;
        else if (colorStr.equals("red"))
            result = Color.RED;
        else if (colorStr.equals("white"))
            result = Color.WHITE;
        else if (colorStr.equals("yellow"))
            result = Color.YELLOW;
        else if (colorStr.equals("transparent"))
            result = Color.TRANSPARENT;
        else
            result = Color.BLACK;
        return result;
    }

    /**
     * Any name other than the four corners, "center" included, maps to Anchor.center, so the
     * command still draws.
     */
    private Anchor parseAnchor (String anchorStr)
    {
        Anchor result;
        if (anchorStr.equals("topleft"))
            result = Anchor.topleft;
        else if (anchorStr.equals("topright"))
            result = Anchor.topright;
        else if (anchorStr.equals("bottomleft"))
            result = Anchor.bottomleft;
        else if (anchorStr.equals("bottomright"))
            result = Anchor.bottomright;
        else
            result = Anchor.center;
        return result;
    }

    /**
     * "horz", "vert" and "fill" pick their ScaleType; any other text means exactFit.
     */
    private ScaleType parseAspect (String aspectStr)
    {
        ScaleType result;
        if (aspectStr.equals("horz"))
            result = ScaleType.horzFit;
        else if (aspectStr.equals("vert"))
            result = ScaleType.vertFit;
        else if (aspectStr.equals("fill"))
            result = ScaleType.scaleFill;
        else
            result = ScaleType.exactFit;
        return result;
    }

    //
    // simple commands
    //
    private void useCoordinate (JSONObject json)
    {
        // Every field is read before the loop. A missing one throws before any listener is
        // touched, so one controller is never updated while the other is not. The handlers below
        // follow the same order.
        try
        {
            String coordName = json.getString("coordinate");
            String easeType = json.getString("target");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setScope(coordName, easeType);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void setZIndex (JSONObject json)
    {
        try
        {
            // The JSON number is read as a double and narrowed to float.
            float zIndex = (float) json.getDouble("index");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setElevation(zIndex);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs no JSON fields, so bad input cannot stop it.
     */
    private void clearZIndex()
    {
        for (CanvasController l : listeners)
        {
            if (l != null)
                l.resetElevation();
        }
    }

    private void setBackgroundColor (JSONObject json)
    {
        try
        {
            // parseColor never throws on a name, so only a missing "color" field can stop this
            // command.
            int bgColor = parseColor(json.getString("color"));
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setBackgroundColor(bgColor);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void clearCanvas()
    {
        for (CanvasController l : listeners)
        {
            if (l != null)
                l.clearAll();
        }
    }

    private void setGridSize (JSONObject json)
    {
        try
        {
            // getInt truncates a fractional size toward zero; for example, 2.9 becomes 2.
            int nSize = json.getInt("size");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setCellSize(nSize);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void setLineColor (JSONObject json)
    {
        try
        {
            // The colour reaches each listener through setGridColor.
            int lineColor = parseColor(json.getString("color"));
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setGridColor(lineColor);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void drawGrid (JSONObject json)
    {
        try
        {
            // Rows and columns are both required. A command giving only one of them draws no grid
            // at all.
            int nRows = json.getInt("rows");
            int nCols = json.getInt("cols");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setGridDimensions(nRows, nCols);            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void clearGrid()
    {
        // "clear-grid" calls clearDrawings on each listener; hiding the grid lines is the separate
        // hideGrid path.
        for (CanvasController l : listeners)
        {
            if (l != null)
                l.clearDrawings();
        }
    }

    /**
     * "hide-grid" maps to each listener's clearGrid.
     */
    private void hideGrid()
    {
        for (CanvasController l : listeners)
        {
            if (l != null)
                l.clearGrid();
        }
    }

    private void drawLine (JSONObject json)
    {
        try
        {
            float x1 = (float) json.getDouble("xfrom");
            float y1 = (float) json.getDouble("yfrom");
            float x2 = (float) json.getDouble("xto");
            float y2 = (float) json.getDouble("yto");
            // The same two Vec2 objects are passed to every listener; no listener gets its own
            // copy.
            Vec2 from = new Vec2(x1, y1);
            Vec2 to = new Vec2(x2, y2);
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.addLine(from, to);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void setFontSize (JSONObject json)
    {
        try
        {
            // The size is narrowed to float and passed as a text scale.
            float fontSize = (float) json.getDouble("size");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setTextScale(fontSize);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void setTextColor (JSONObject json)
    {
        try
        {
            // Text colour is delivered through each listener's setBaseColor.
            int textColor = parseColor(json.getString("color"));
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setBaseColor(textColor);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void writeText (JSONObject json)
    {
        try
        {
            // All five fields, "name" and "anchor" included, are required. If any one is missing,
            // no label is added anywhere.
            float x = (float) json.getDouble("x");
            float y = (float) json.getDouble("y");
            Vec2 pos = new Vec2(x, y);
            String msg = json.getString("value");
            String stampName = json.getString("name");
            Anchor anchor = parseAnchor(json.getString("anchor"));
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.addLabel(msg, stampName, pos, anchor);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void updateText (JSONObject json)
    {
        try
        {
            // The label is picked by its "name", the same kind of name that write-text passes to
            // addLabel, and its text is replaced.
            String message = json.getString("value");
            String stampName = json.getString("name");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.updateLabel(stampName, message);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void setSymbolColor (JSONObject json)
    {
        try
        {
            // Symbol colour is delivered through setShapeColor.
            int symbolColor = parseColor(json.getString("color"));
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.setShapeColor(symbolColor);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void drawSymbol (JSONObject json)
    {
        try
        {
            // Symbols take a single size and no anchor, unlike images, which take a width, a
            // height and an anchor.
            String symbolType = json.getString("symbol");
            float x = (float) json.getDouble("x");
            float y = (float) json.getDouble("y");
            Vec2 position = new Vec2(x, y);
            float size = (float) json.getDouble("size");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.addStamp(symbolType, position, size);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void clearSymbol (JSONObject json)
    {
        try
        {
            // Stamps are picked by symbol type plus position; no size is read.
            String symbolType = json.getString("symbol");
            float x = (float) json.getDouble("x");
            float y = (float) json.getDouble("y");
            Vec2 position = new Vec2(x, y);
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.removeStamps(symbolType, position);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void drawImage (JSONObject json)
    {
        try
        {
            // Every field except "name" is required. A missing one stops the command before any
            // listener sees it.
            String url = json.getString("url");
            float x = (float) json.getDouble("x");
            float y = (float) json.getDouble("y");
            Vec2 position = new Vec2(x, y);
            float width = (float) json.getDouble("w");
            float height = (float) json.getDouble("h");
            Vec2 size = new Vec2(width, height);
            Anchor anchor = parseAnchor(json.getString("anchor"));
            ScaleType aspect = parseAspect(json.getString("aspect"));
            // When "name" is absent, null is passed as the name. move-image and update-image both
            // require a name.
            String mediaName = null;
            if (json.has("name"))
                mediaName = json.getString("name");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.addImage(url, mediaName, position, size, anchor, aspect);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void moveImage (JSONObject json)
    {
        try
        {
            String name = json.getString("name");
            float x = (float) json.getDouble("x");
            float y = (float) json.getDouble("y");
            Vec2 moveTo = new Vec2(x, y);
            // "dur" is read as a string and parsed. Non-numeric text throws NumberFormatException,
            // which is logged like a JSON error, and nothing is sent.
            int duration = Integer.valueOf(json.getString("dur"));
            // "funcId" is optional; when it is absent, null is passed as the animation label.
            String animationLabel = null;
            if (json.has("funcId"))
                animationLabel = json.getString("funcId");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.moveImage(name, moveTo, duration, animationLabel);
            }
        }
        catch (JSONException | NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    private void playSprite (JSONObject json)
    {
        try
        {
            String spriteName = json.getString("name");
            // "dur" and "repeat" are parsed from strings like "500". Non-numeric text throws
            // NumberFormatException, which is logged, and nothing is sent.
            int duration = Integer.valueOf(json.getString("dur"));
            // Both counts are parsed before the loop, so a bad repeat value also cancels the
            // duration.
            int repeatCount = Integer.valueOf(json.getString("repeat"));
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.playSprite(spriteName, duration, repeatCount);
            }
        }
        catch (JSONException | NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    private void updateImage (JSONObject json)
    {
        try
        {
            // Both fields are required. The image is found by name and given the new url.
            String newImageUrl = json.getString("url");
            String imageName = json.getString("name");
            for (CanvasController l : listeners)
            {
                if (l != null)
                    l.updateImage(imageName, newImageUrl);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


}
