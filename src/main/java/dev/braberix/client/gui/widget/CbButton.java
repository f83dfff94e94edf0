/*
 * Draws a flat, rounded-corner button and runs a callback when clicked. The background colour is
 * chosen from the style, whether the pointer is over it, `f_93623_` and the selected flag, and the
 * text colour follows the same inputs. The content is laid out in one of three ways: an icon
 * alone, a small icon beside the label, or the label alone. The setters return the button so they
 * can be chained after construction.
 */
package dev.braberix.client.gui.widget;

import dev.braberix.client.gui.UiTheme;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CbButton extends AbstractWidget {

    public enum Style { PRIMARY, SECONDARY, GHOST, DANGER }

    private final Runnable onPress;
    private @Nullable UiTheme.Icon icon;
    private Style style;
    private boolean selected;

    public CbButton(int x, int y, int w, int h, Component label, @Nullable UiTheme.Icon icon, Style style, Runnable onPress) {
        super(x, y, w, h, label);
        this.icon = icon;
        this.style = style;
        this.onPress = onPress;
    }

    public CbButton icon(@Nullable UiTheme.Icon i) {
        this.icon = i;
        return this;
    }

    public CbButton selected(boolean s) {
        this.selected = s;
        return this;
    }

    public CbButton style(Style s) {
        this.style = s;
        return this;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();
        boolean hover = f_93623_ && m_198029_();

        // Hover counts only while `f_93623_` is true. PRIMARY and DANGER fall back to SURFACE when
        // it is false, while GHOST and SECONDARY keep their hover and selected colours either way.
        int bg = switch (style) {
            case PRIMARY -> f_93623_
                    ? (hover ? UiTheme.mix(UiTheme.accent, 0xFFFFFFFF, 0.15f) : UiTheme.accent)
                    : UiTheme.SURFACE;
            case DANGER -> f_93623_ ? (hover ? 0xFFFF7478 : UiTheme.DANGER) : UiTheme.SURFACE;
            case GHOST -> hover ? UiTheme.SURFACE_HOVER : (selected ? UiTheme.SURFACE_ACTIVE : 0x00000000);
            case SECONDARY -> hover ? UiTheme.SURFACE_HOVER : (selected ? UiTheme.SURFACE_ACTIVE : UiTheme.SURFACE);
        };
        // Skips drawing when the alpha byte is zero, which happens for a GHOST button that is
        // neither hovered nor selected.
        if ((bg >>> 24) != 0) UiTheme.round(g, x, y, w, h, 3, bg);

        // Marks selection with a 2-pixel accent bar inset 2 pixels at the bottom edge; PRIMARY is
        // left out because its fill is already the accent.
        if (selected && style != Style.PRIMARY) UiTheme.round(g, x + 2, y + h - 2, w - 4, 2, 1, UiTheme.accent);

        int fg = !f_93623_
                ? UiTheme.TEXT_OFF
                : (style == Style.PRIMARY || style == Style.DANGER ? 0xFFFFFFFF : UiTheme.TEXT);
        Font font = Minecraft.m_91087_().f_91062_;
        String text = m_6035_().getString();
        if (icon != null && text.isEmpty()) {
            UiTheme.icon(g, icon, x + (w - 16) / 2, y + (h - 16) / 2, fg);
        } else if (icon != null) {
            int tw = font.m_92895_(text);
            // The icon is drawn at 0.75 scale, so 16 pixels become 12, plus a 2-pixel gap. For
            // example, w=100 and tw=40 give total=54 and sx=x+23.
            int total = 14 + tw;
            int sx = x + (w - total) / 2;
            // Push and pop keep the translate and scale confined to the icon.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(sx, y + (h - 12) / 2f, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            UiTheme.icon(g, icon, 0, 0, fg);
            g.m_280168_().m_85849_();
            g.m_280056_(font, text, sx + 14, y + (h - 8) / 2, fg, false);
        } else {
            g.m_280056_(font, text, x + (w - font.m_92895_(text)) / 2, y + (h - 8) / 2, fg, false);
        }
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        onPress.run();
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        m_168802_(out);
    }
}
