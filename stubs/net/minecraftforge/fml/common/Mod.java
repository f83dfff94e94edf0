// Stand-in for Forge's net.minecraftforge.fml.common.Mod: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The mod's entry class; the host constructs it with the mod id as ModLoadingContext's active id. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
	String value();

	/** A class whose static @SubscribeEvent methods the host registers on bus(), when the current Dist is in value(). */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface EventBusSubscriber {
		String modid();

		Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

		Bus bus() default Bus.FORGE;

		enum Bus {
			FORGE, MOD;

			public IEventBus bus() {
				return this == FORGE ? MinecraftForge.EVENT_BUS : FMLJavaModLoadingContext.get().getModEventBus();
			}
		}
	}
}
