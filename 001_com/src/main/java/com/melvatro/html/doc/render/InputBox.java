/*
 * Lays out and paints one HTML form control (text, password, textarea, submit, reset, button,
 * checkbox, radio or hidden) as a block box. Width comes from the "size" attribute times the width
 * of "W", or from the button label, and is then adjusted by the CSS width and min-width. layout
 * caches the context width so a later pass at the same width returns early. applyWidth installs a
 * temporary RenderContext, runs a Stretch layout, then restores the previous context. finishLayout
 * either writes a bracketed text form of the control for text-only output or draws the control and
 * passes its value and name to renderer.renderTableCell; the spacing and measuring overrides all
 * return 0 for hidden inputs.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.FormElement;
import com.melvatro.html.doc.render.RenderNode.LayoutPass;
import com.melvatro.html.doc.render.to.PageContext;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTagType;

import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public final class InputBox extends BlockBox implements RenderItem
{

    /**
     * Outline color for the checkbox square and the radio stroke.
     */
    private static final RgbColor grayColor = new RgbColor( 0x69, 0x69, 0x69 );
    /**
     * Fill color for the checked checkbox mark and the radio check line.
     */
    private static final RgbColor blackColor = new RgbColor( 0, 0, 0 );

    /**
     * Set through setMarginTop; used as the x position of text-only output and in the second
     * setBoxSize call.
     */
    private float marginTop;
    // sentinel meaning "no width cached yet"
    float cachedWidth = -1024 * 160;
    /**
     * Records the pass most recently given to layout.
     */
    LayoutPass layoutMode = null;

    public InputBox( ElementNode element )
    {
        super( element );
    }

    @Override
    public int getHorizontalSpace( float availableWidth )
    {
        // Hidden inputs occupy no horizontal space, so measure and layout yield zero width for
        // them.
        if( ( ( FormElement ) element ).getType() == CssDefaults.HIDDEN )
        {
            return 0;
        }
        return super.getHorizontalSpace( availableWidth );
    }
    
    @Override
    protected int getBorderSpace(float availableWidth) {
    	if( ( ( FormElement ) element ).getType() == CssDefaults.HIDDEN )
        {
            return 0;
        }
    	return super.getBorderSpace(availableWidth);
    }

    @Override
    public int measure( float parentWidth )
    {
        // For text-like fields computeMeasure already includes getHorizontalSpace, so this adds it
        // a second time on top of that.
        return computeMeasure( parentWidth ) + getHorizontalSpace( parentWidth );
    }

    @Override
    public int computeMeasure( float parentWidth )
    {
        final FormElement formElement = ( ( FormElement ) element );
        if( formElement.getType() == CssDefaults.HIDDEN )
        {
            return 0;
        }

        int result = 0;
        if( formElement.getType() == CssDefaults.TEXT || formElement.getType() == CssDefaults.PASSWORD ||
                formElement.getType() == CssDefaults.TEXTAREA )
        {

            // The "W" width is cast to int before multiplying, so with the default size 11 and a
            // 7.6 px "W" the content is 11 × 7 = 77 px plus horizontal space.
            result = Math.max( result, formElement.getAttributes().getInt( "size", 11 ) *
                    ( int ) element.getFont().stringWidth( "W", getContext().isReady() ) + getHorizontalSpace( ( float ) availableWidth ) );

        }
        if( formElement.getType() == CssDefaults.SUBMIT )
        {
            result = Math.max( result, ( int ) element.getFont().stringWidth( getButtonLabel(), getContext().isReady() ) +
                    getHorizontalSpace( ( float ) availableWidth ) );
        }

        // Checkboxes and radios with no other width get a fixed 12 px.
        if( result == 0 && ( formElement.getType() == CssDefaults.CHECKBOX || formElement.getType() == CssDefaults.RADIO ) )
        {
            result = 12;
        }

        // A non-percent CSS width replaces the measured value; percentage widths are ignored in
        // this method.
        Length width = getWidthLength();
        if( !width.isEmpty() )
        {
            if( !width.isPercent() )
            {
                result = width.toPixels( parentWidth, element );
            }
        }

        width = getMinWidthLength();
        if( !width.isEmpty() )
        {
            if( !width.isPercent() )
            {
                // min-width can only raise the result, never lower it.
                result = Math.max( result, width.toPixels( parentWidth, element ) );
            }
        }

        // Runs after min-width, so width 100px with min-width 200px still yields max(200, 100) =
        // 200.
        if( hasExplicitWidth() )
        {
            width = getWidthLength();
            if( !width.isEmpty() )
            {
                int minWidth = width.toPixels( parentWidth, element );
                result = Math.max( result, minWidth );
            }
        }

        return result;
    }

    @Override
    public int getMarginSpace( float availableWidth ) throws ForcedTerminationException
    {
        if( ( ( FormElement ) element ).getType() == CssDefaults.HIDDEN )
        {
            return 0;
        }
        return super.getMarginSpace( availableWidth );
    }

    @Override
    public void applyWidth( float availableWidth ) throws ForcedTerminationException
    {
        float lineHeight = element.getStyle().getLineHeight();
        RenderContext originalContext = getContext();
        // Layout reads its width from the current context, so a fresh context is installed on the
        // page context and given availableWidth before the Stretch pass runs.
        RenderContext context = new RenderContext( null, null, 32767, lineHeight, true );
        getElement().getPageContext().setContext( context );
        context.pushWidth( availableWidth );
        LayoutPass mode = LayoutPass.Stretch;
        try
        {
            layout( mode );
        }
        finally
        {
            // Done in finally so a failing layout still releases the temporary context and
            // reinstates the caller's one.
            context.release();
            getElement().getPageContext().setContext( originalContext );
        }
    }

    @Override
    public com.melvatro.html.doc.render.to.RenderResult layout( LayoutPass mode )
    {
        RenderContext context = getContext();
        // The width is truncated to a whole pixel before comparison, so 300.4 and 300.9 count as
        // the same cached width.
        float iw = ( int ) context.getWidth();
        // Skips relayout at an unchanged width unless the pass is Special, ApplyComputed or
        // AlignPercentual, which always recompute.
        if( iw == cachedWidth && mode != LayoutPass.Special && mode != LayoutPass.ApplyComputed && mode != LayoutPass.AlignPercentual )
        {
            return com.melvatro.html.doc.render.to.RenderResult.OK;
        }

        if( mode != LayoutPass.MinWidth )
        {
            cachedWidth = iw;
        }
        else
        {
            // A MinWidth pass resets the cache to the sentinel so the following normal pass
            // recomputes.
            cachedWidth = -1024 * 160;
        }

        this.layoutMode = mode;

        availableWidth = (int) context.getWidth();
        availableHeight = (int) context.getHeight();

        float maxWidth = computeWidth( availableWidth );

        // The border dimension is recalculated on every pass that is not skipped, before the
        // hidden check.
        border = new Dimension2( maxWidth, computeHeight( availableWidth ) );

        final FormElement formElement = ( ( FormElement ) element );
        if( formElement.getType() == CssDefaults.HIDDEN )
        {
            // Hidden inputs get zero width, height and vertical offset and skip content layout.
            computedWidth = 0;
            contentHeight = offsetY = 0;
            return RenderResult.OK ;
        }

        if( formElement.getType() == CssDefaults.CHECKBOX || formElement.getType() == CssDefaults.RADIO )
        {
            // Keeps checkboxes and radios at least 1 px wide.
            computedWidth = Math.max( 1, computedWidth );
        }

        float textMinWidth = 0;

        float h = element.getLineHeight();

        if( formElement.getType() == CssDefaults.TEXT || formElement.getType() == CssDefaults.PASSWORD || formElement.getType() == CssDefaults.TEXTAREA )
        {
            // Same formula as computeMeasure, then capped by the resolved CSS width: size 20 with
            // an 8 px "W" gives 160 plus spacing, cut to 100 if width is 100px.
            textMinWidth = formElement.getAttributes().getInt( "size", 11 ) *
                    ( int ) element.getFont().stringWidth( "W", context.isReady() ) + getHorizontalSpace( ( float ) availableWidth );
            Length limit = getWidthLength();
            if (!limit.isEmpty()) {
            	float sz = limit.resolveWidth(availableWidth, element);
            	if (textMinWidth > sz) {
            		textMinWidth = sz;
            	}
            }
        }

        String buttonLabel = getButtonLabel();
        if( formElement.getType() == CssDefaults.HIDDEN )
        {
            h = 0;
        }
        else
        {
            // For submit, reset and button the label width replaces the text-field minimum; an
            // empty button value gives 0.
            if( buttonLabel != null )
            {
                textMinWidth = element.getFont().stringWidth( buttonLabel, context.isReady() );
            }
        }

        // Fallback minimum of 12 px for checkboxes and radios with no other width.
        if( textMinWidth == 0 && ( formElement.getType() == CssDefaults.CHECKBOX || formElement.getType() == CssDefaults.RADIO ) )
        {
            textMinWidth = 12;
        }

        // resetLayout runs after layoutContent so the result is returned only once the context is
        // reset.
        RenderResult result = layoutContent( context, textMinWidth, h );
        resetLayout( context );
        return result ;
    }

    /**
     * Returns null for every type other than reset, submit and button; callers use null to tell
     * fields apart from buttons.
     */
    public String getButtonLabel()
    {
        String buttonLabel = null;
        final FormElement formElement = ( ( FormElement ) element );
        if( formElement.getType() == CssDefaults.RESET )
        {
            buttonLabel = formElement.getAttributes().getString( "value", "Reset" );
        }
        if( formElement.getType() == CssDefaults.SUBMIT )
        {
            buttonLabel = formElement.getAttributes().getString( "value", "Submit Query" );
        }
        if( formElement.getType() == CssDefaults.BUTTON )
        {
            // A button without a value gets an empty label, not null, so it is still treated as a
            // button.
            buttonLabel = formElement.getAttributes().getString( "value", "" );
        }
        return buttonLabel;
    }

    @Override
    public boolean isForcedBreak() throws IOException
    {
        // A hidden input forces a break in the flow.
        return ( ( FormElement ) element ).getType() == CssDefaults.HIDDEN;
    }

    @Override
    public com.melvatro.html.doc.render.to.RenderResult finishLayout()
    {
        final FormElement formElement = ( FormElement ) element;
        // The current context must be a PageRenderer here; the cast fails otherwise.
        PageRenderer renderer = (PageRenderer) getContext();

        final CssDefaults paramName = element.getAttributes().getEnumAttr( "name" );
        final String buttonLabel = getButtonLabel();

        final RgbColor color = element.getAttributes().getColor( "color", RgbColor.parse( 0 ) );
        // The value is escaped once and reused by the text-only output, the drawn text and every
        // renderTableCell call.
        String value = escape( element.getAttributes().getString( "value", "" ) );
        String escapedButtonLabel = escape( buttonLabel );

        // Text-only output writes a bracketed plain-text form of the control and returns without
        // drawing boxes.
        if( renderer.isTextOnly() )
        {
            renderer.setTextRendering( getElement().isAntialiased(), false );
            String textFragment = null;
            if( formElement.getType() == CssDefaults.TEXT || formElement.getType() == CssDefaults.PASSWORD ||
                    formElement.getType() == CssDefaults.TEXTAREA || escapedButtonLabel != null )
            {
                // -1 means no size was given, so no padding is added below.
                int size = element.getAttributes().getInt( "size", -1 );
                // An empty value becomes one space and the size is capped at 20, so a blank field
                // never pads past 20 columns.
                if( value == null || value.length() == 0 )
                {
                    value = " ";
                    if( size > 20 )
                    {
                        size = 20;
                    }
                }
                String tmp = "[ ";
                if( formElement.getType() == CssDefaults.PASSWORD )
                {
                    // Password: one bullet per value character, then spaces up to size + 1; value
                    // "ab" with size 5 adds four spaces after two bullets.
                    int i = 0;
                    for( ; i < value.length(); i++ )
                    {
                        tmp += "\u2022";
                    }
                    if( size > 0 && size > i )
                    {
                        for( ; i < size + 1; i++ )
                        {
                            tmp += " ";
                        }
                    }
                }
                else
                {
                    if( escapedButtonLabel != null )
                    {
                        tmp += escapedButtonLabel;
                    }
                    else
                    {
                        // Text fields pad the value with spaces to size: "ab" with size 5 becomes
                        // "ab   ", giving "[ ab    ]".
                        if( size > 0 && size > value.length() )
                        {
                            int i = value.length();
                            for( ; i < size; i++ )
                            {
                                value += " ";
                            }
                        }
                        tmp += value;
                    }
                }
                textFragment = tmp + " ]";
            }
            else if( formElement.getType() == CssDefaults.CHECKBOX )
            {
                // Checkboxes render as "(•) " when checked and "( ) " otherwise.
                String tmp = "(";
                if( formElement.isChecked() )
                {
                    tmp += '\u2022';
                }
                else
                {
                    tmp += " ";
                }
                textFragment = tmp + ") ";
            }
            else if( formElement.getType() == CssDefaults.RADIO )
            {
                // Radios render as "[x] " when checked and "[ ] " otherwise.
                String tmp = "[";
                if( formElement.isChecked() )
                {
                    tmp += "x";
                }
                else
                {
                    tmp += " ";
                }
                textFragment = tmp + "] ";
            }
            if( textFragment != null )
            {
                renderer.setElement( color );
                renderer.setFont( element.getFont() );
                renderer.drawTextAt( textFragment, marginTop, 0 );
            }
            return RenderResult.OK ;
        }

        if( formElement.getType() == CssDefaults.HIDDEN )
        {
            // Hidden inputs emit only their value and name with zero bounds; without a name
            // attribute a fixed name string is passed.
            renderer.renderTableCell( 0, new Bounds( 0, 0, 0, 0 ), value != null ? value : "",
                    paramName != null ? paramName.toString() : "ABCD", false, null, false, true, 0, 0,
                    element.getStyle().getFontFamily(), element == null ? 0 : element.getCharSpacing(), element.getStyle().getFontStyle(), getTitle( renderer ), getLanguage(), null );
            return RenderResult.OK ;
        }

        renderer.setBoxSize( border );
        // The vertical part is the owner's maxWidth2 minus this box's baseline offset, or 0 when
        // not attached to a row.
        renderer.setBoxSize( new Dimension2( marginTop, owner == null ? 0f : ( owner.maxWidth2 - getBaselineOffset( renderer ) ) ) );

        // Remembered so restoreClip runs at the end only when a clip was set up here.
        boolean isFlow = needsClip( renderer );

        Dimension2 pos = renderer.getPosition();
        // The current color is saved and restored after painting so later items keep their color.
        RgbColor save = renderer.getElement();
        CssDefaults readonly = element.getAttributes().getEnumAttr( "readonly" );

        String tooltip = null;
        // When a title can be rendered it is opened here and closed by onFlush near the end.
        boolean toolTip = canRender( renderer );

        if( toolTip ) {
            tooltip = getTitle( renderer	 );
            renderer.onTextRun( tooltip, getContentHeight(), getPaddingSpace(), getLanguage(), null );
        }

        if( formElement.getType() == CssDefaults.TEXT || formElement.getType() == CssDefaults.PASSWORD ||
                formElement.getType() == CssDefaults.TEXTAREA || escapedButtonLabel != null )
        {
            // If the parent is narrower than this box's content height and this is not a button,
            // both sizes shrink by the gap: content 120 in a 100-wide parent drops both by 20.
            if( getParent().computedWidth < getContentHeight() && escapedButtonLabel == null )
            {
                float dw = getContentHeight() - getParent().computedWidth;
                contentHeight -= dw;
                computedWidth -= dw;
            }

            paintBox( renderer );

            renderer.setElement( color );

            String text = escapedButtonLabel != null ? escapedButtonLabel : value;

            int ascent = ( int )(element.getFont().getAscent(renderer.isReady()));
            // Centers the text line vertically: offsetY 30, line height 16.4 and ascent 12 give
            // (30 - 16 - 1) / 2 + 12 = 6 + 12 = 18.
            int vOffs = (offsetY - (int)(element.getLineHeight() + 0.5F) - 1) / 2 + ascent;

            renderer.setFont(element.getFont());
            if( formElement.getType() == CssDefaults.PASSWORD )
            {
                // On a splittable renderer password text is dropped; otherwise each character
                // becomes a bullet.
                if( renderer.isSplittable() )
                {
                    text = null;
                }
                else
                {
                    String tmp = "";
                    for( int i = 0; i < text.length(); i++ )
                    {
                        tmp += "\u2022";
                    }
                    text = tmp;
                }
            }
            renderer.flushRow();

            renderer.drawRect( ( int ) pos.getX(), ( int ) pos.getY(), ( int ) getPreferredSize(), getHeight2() );

            // Text is drawn unless the renderer is splittable, but button labels are always drawn.
            if( !renderer.isSplittable() || ( formElement.getType() == CssDefaults.SUBMIT ||
                    formElement.getType() == CssDefaults.BUTTON ||
                    formElement.getType() == CssDefaults.RESET ) )
            {
                float hOffs = 0;
                // Center uses half the spare width; right alignment or right-to-left text uses all
                // of it.
                if( element.getAlign() == StyleUtil.HorizontalAlign.Center )
                {
                    hOffs = ( getPreferredSize() - element.getFont().stringWidth( text, renderer.isReady() ) ) / 2;
                }
                else if( element.getAlign() == StyleUtil.HorizontalAlign.Right || element.isRtl() )
                {
                    hOffs = getPreferredSize() - element.getFont().stringWidth( text, renderer.isReady() );
                }

                renderer.drawString( text, ( int ) ( pos.getX() + hOffs ), ( int ) ( pos.getY() ) + vOffs );
            }
            renderer.endPaint();
            paintFrame( renderer );
            // Only fields with a tag, not buttons, emit a cell; its bounds cover the box extents
            // inset by 1 px on each side.
            if( element.getTagType() != HtmlTagType.NONE && escapedButtonLabel == null )
            {
                float w = computedWidth;
                Bounds bounds = new Bounds( pos.getX() - getLeftExtent( w ) + 1,
                        pos.getY() - getTopExtent( w ) + 1,
                        computedWidth + getLeftExtent( w ) + getRightExtent( w ) - 2,

                offsetY + getTopExtent( w ) + getBottomExtent( w ) - 2);
                // 0 for left, 1 for center, 2 for right alignment or right-to-left text.
                int alignment = 0;
                if( element.getAlign() == StyleUtil.HorizontalAlign.Center )
                {
                    alignment = 1;
                }
                else if( element.getAlign() == StyleUtil.HorizontalAlign.Right || element.isRtl() )
                {
                    alignment = 2;
                }
                // The first argument is 14 for textarea, 5 for password and 0 for other fields.
                renderer.renderTableCell(
                        formElement.getType() == CssDefaults.TEXTAREA ? 14 :
                             ( formElement.getType() == CssDefaults.PASSWORD ? 5 : 0 ), bounds,
                        value != null ? value : "", paramName != null ? paramName.toString() : null,
                        formElement.isChecked(), null, false, readonly != null, 0, alignment,
                        element.getStyle().getFontFamily(), element == null ? 0 : element.getCharSpacing(), element.getStyle().getFontStyle(), tooltip, getLanguage(), null );
            }
        }
        else if( formElement.getType() == CssDefaults.CHECKBOX )
        {
            // Antialiasing is forced on for the box and restored from the saved value afterwards.
            Object oldAA = renderer.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
            renderer.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            float dm = offsetY;
            // Stroke width is a tenth of the box side, at least 1: a 14 px box gets 1.4, a 40 px
            // box 4.
            float lw = dm / 10;
            if( lw < 1 )
            {
                lw = 1;
            }
            renderer.setStroke( new java.awt.BasicStroke( lw ) );

            RgbColor b = element.getAttributes().getColorStyle( "background-color", RgbColor.parse( "white" ) );
            if( b != null )
            {
                if( b.alpha > 0 )
                {
                    renderer.setElement( b );
                    // The background is offset by half the stroke so it sits inside the outline.
                    renderer.fillRectFloat( ( float ) pos.getX() + lw / 2, ( float ) pos.getY() + lw / 2, dm, dm );
                }
            }
            renderer.setElement( grayColor );
            renderer.drawRectFloat( ( float ) pos.getX(), ( float ) pos.getY(), dm, dm );
            // The checked mark is not painted on splittable renderers.
            if( formElement.isChecked() && !renderer.isSplittable() )
            {
                renderer.setElement( blackColor );
                if( renderer instanceof PageContext )
                {
                    // Inset grows with box size: dm 14 gives off 3 and a 9 px mark (14 - 6 + 1);
                    // dm 6 gives off 0 and 7 px; dm 40 with lw 4 gives off 8 and 25 px.
                    int off = -1;
                    if( dm < 8 )
                    {
                        off = 0;
                    }
                    else if( dm < 20 )
                    {
                        off = 3;
                    }
                    else if( dm < 32 )
                    {
                        off = 4;
                    }
                    else
                    {
                        off = ( int ) lw * 2;
                    }

                    int mx = ( int ) ( pos.getX() + off );
                    int my = ( int ) ( pos.getY() + off );
                    float wx = ( dm - 2 * off + 1 );

                    renderer.fillRectFloat( mx, my, wx, wx );
                }
                else
                {
                    // Other renderers inset by 2.5 stroke widths: dm 14 with lw 1.4 gives an 8.4
                    // px mark.
                    float mx = ( float ) ( pos.getX() + lw / 2 + 2 * lw );
                    float my = ( float ) ( pos.getY() + lw / 2 + 2 * lw );
                    float wx = ( dm - 4 * lw );

                    renderer.fillRectFloat( mx, my, wx, wx );
                }
            }
            renderer.setStroke( new java.awt.BasicStroke( 1 ) );
            renderer.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldAA );
            // Bounds are widened by 1.4 px to cover the stroke; the first argument is 3 for
            // checkboxes.
            renderer.renderTableCell(3, new Bounds( pos.getX(), pos.getY(), dm + 1.4f, dm + 1.4f ),
                    value != null ? value : "", paramName != null ? paramName.toString() : null,
                    formElement.isChecked(), null, false, readonly != null, 0, 0, element.getStyle().getFontFamily(),
                    element == null ? 0 : element.getCharSpacing(), element.getStyle().getFontStyle(), tooltip, getLanguage(), null );
        }
        else if( formElement.getType() == CssDefaults.RADIO )
        {
            RgbColor b = element.getAttributes().getColorStyle( "background-color", RgbColor.parse( "white" ) );
            if( b != null )
            {
                if( b.alpha > 0 )
                {
                    renderer.setElement( b );
                    // offsetY / 28 is integer division, so the background is offset by 0 for boxes
                    // under 28 px.
                    renderer.fillRectangle( ( int ) ( pos.getX() + offsetY / 28 ), ( int ) ( pos.getY() + offsetY / 28 ), offsetY, offsetY );
                }
            }

            renderer.setElement( grayColor );
            // offsetY is cast to float first, so the stroke is a fractional fourteenth of the box
            // height.
            renderer.setStroke( new java.awt.BasicStroke( ( float ) offsetY / 14 ) );
            // Clips to the square so the check stroke cannot spill outside the control.
            renderer.clipRect( ( int ) ( pos.getX() ), ( int ) ( pos.getY() ), offsetY, offsetY );

            if( formElement.isChecked() && !renderer.isSplittable() )
            {
                Object oldAA = renderer.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
                renderer.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                renderer.setElement( blackColor );
                renderer.setStroke( new java.awt.BasicStroke( ( float ) ( float ) offsetY / 8 ) );
                renderer.setStrokeColor( blackColor );
                int dx = ( int ) ( pos.getX() );
                int dy = ( int ) ( pos.getY() );
                // check mark polyline
                int[] p1 = {offsetY / 4, offsetY * 5 / 12, offsetY * 3 / 4};
                // With offsetY 24 the points are (6,12), (10,16), (18,6): a short stroke down,
                // then a long one up.
                int[] p2 = {offsetY / 2, offsetY * 2 / 3, offsetY / 4};
                GeneralPath path = new GeneralPath( GeneralPath.WIND_EVEN_ODD, p1.length );
                path.moveTo( dx + p1[ 0 ], dy + p2[ 0 ] );
                for( int i = 1; i < p1.length; i++ )
                {
                    path.lineTo( dx + p1[ i ], dy + p2[ i ] );
                }

                renderer.drawShape( path );
                renderer.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldAA );
                renderer.setStroke( new java.awt.BasicStroke( ( float ) 1 ) );
            }
            // The first argument is 4 for radios; the bounds add 1 px to the square.
            renderer.renderTableCell( 4 , new Bounds( pos.getX(), pos.getY(), offsetY + 1, offsetY + 1 ),
                    value != null ? value : "", paramName != null ? paramName.toString() : null,
                    formElement.isChecked(), null, false, readonly != null, 0, 0, element.getStyle().getFontFamily(),
                    element == null ? 0 : element.getCharSpacing(), element.getStyle().getFontStyle(), tooltip, getLanguage(), null );
        }

        renderer.setElement( save );

        if( toolTip )
        {
            renderer.onFlush();
        }
        if( isFlow )
        {
            restoreClip( renderer );
        }
        // Two positions are popped on every drawn path; hidden and text-only outputs return before
        // this point.
        renderer.popPosition();
        renderer.popPosition();

        return RenderResult.OK ;
    }

    @Override
    public float getMarginTop()
    {
        return marginTop;
    }

    @Override
    public int getBaselineOffset( RenderContext renderer )
    {
        FormElement formElement = ( ( FormElement ) element );
        if( formElement.getType() == CssDefaults.HIDDEN ){
            return 0;
        }
        // Checkboxes and radios place the baseline at their full height; other controls use the
        // same text offset as finishLayout.
        if( formElement.getType() == CssDefaults.CHECKBOX || formElement.getType() == CssDefaults.RADIO )
        {
            return computeHeight( computedWidth ) + offsetY ;
        }
        else
        {
            int ascent = ( int ) (element.getFont().getAscent( renderer.isReady() ));
            int vOffs = (offsetY - ( int ) (element.getLineHeight() + 0.5F) - 1) / 2 + ascent;
            return computeHeight( computedWidth ) + vOffs;
        }
    }

    @Override
    public float getPreferredSize()
    {
        return computedWidth;
    }

    @Override
    public float getContentHeight()
    {
        return contentHeight;
    }

    @Override
    public int getPaddingSpace()
    {
        if( ( ( FormElement ) element ).getType() == CssDefaults.HIDDEN )
        {
            return 0;
        }
        return super.getPaddingSpace();
    }

    @Override
    public RenderNode createChild( RenderNode parent )
    {
        // Form controls have no child render nodes.
        return null;
    }

    @Override
    public int getDepth2()
    {
        return 0;
    }

    @Override
    public StringBuilder dump( int detail, int indent )
    {
        StringBuilder result = indent( indent );
        StringBuilder sb = new StringBuilder( result );
        sb.append( "<" ).append( element == null ? "anonymous" : element.getTagType() );
        // Detail above 4 adds position and size: x plus marginTop, y, width and offsetY.
        if( detail > 4 )
        {
            sb.append( "> " ).append( border.getX() + marginTop )
                    .append( ", " ).append( border.getY() ).append( " <-" ).append( ( int ) computedWidth ).append( "x" )
                    .append( offsetY ).append( "->" ).append( "\n" );
        }
        else
        {
            sb.append( ">\n" );
        }
        return sb;
    }

    @Override
    public void setMarginTop( float topMargin )
    {
        this.marginTop = topMargin;
    }

    @Override
    public void attachTo( RowBox2 parent )
    {
        // The owning row is used in finishLayout to compute the vertical box offset.
        this.owner = parent ;
    }

}
