/*
 * Tablet item that inherits all of its behaviour from PhoneItem and only replaces the tooltip with
 * its own three lines, plus a static type check.
 */
package dev.braberix.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * O mesmo app do celular, em tela grande.
 */
public class TabletItem extends PhoneItem {
    public TabletItem(Item.Properties props) { super(props); }

    /**
     * Uses instanceof, so subclasses of TabletItem also count.
     */
    public static boolean is(ItemStack stack) { return stack.m_41720_() instanceof TabletItem; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Replaces the inherited tooltip entirely. The phone's apps and hint keys are reused, with
        // one tablet-specific line between them.
        tooltip.add(Component.m_237115_("braberix.phone.apps").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("braberix.tablet.stand").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("braberix.phone.hint").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
