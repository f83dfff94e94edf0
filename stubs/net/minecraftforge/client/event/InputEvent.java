// Stand-in for Forge's net.minecraftforge.client.event.InputEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus for the host's mouse and key input; cancelling stops the game acting on it. */
public class InputEvent extends Event {
	public static class MouseButton extends InputEvent {
		private final int button, action;

		protected MouseButton(int button, int action) {
			this.button = button;
			this.action = action;
		}

		public int getButton() { return button; }

		/** GLFW_PRESS or GLFW_RELEASE. */
		public int getAction() { return action; }

		/** Before the game handles the button. */
		public static class Pre extends MouseButton {
			public Pre(int button, int action) {
				super(button, action);
			}
		}
	}

	/** The wheel turned while no screen is open. */
	public static class MouseScrollingEvent extends InputEvent {
		private final double scrollDelta;

		public MouseScrollingEvent(double scrollDelta) {
			this.scrollDelta = scrollDelta;
		}

		public double getScrollDelta() { return scrollDelta; }
	}

	/** The attack, use or pick-block mapping was triggered; cancelling stops the action, swinging the hand or not. */
	public static class InteractionKeyMappingTriggered extends InputEvent {
		private final KeyMapping keyMapping;
		private final InteractionHand hand;

		public InteractionKeyMappingTriggered(KeyMapping keyMapping, InteractionHand hand) {
			this.keyMapping = keyMapping;
			this.hand = hand;
		}

		public boolean isAttack() { return keyMapping == Minecraft.m_91087_().f_91066_.f_92096_; }

		public boolean isUseItem() { return keyMapping == Minecraft.m_91087_().f_91066_.f_92095_; }

		public InteractionHand getHand() { return hand; }

		/** The hand's swing is not drawn here. */
		public void setSwingHand(boolean swing) {}
	}
}
