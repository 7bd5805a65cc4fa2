/*
 * Carries the two server settings to the server as one packet: TYPE names the channel, and CODEC
 * writes a boolean then a float and reads them back in that same order.
 */
package name.modid.net.payload;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Client to server: both server settings, always sent together.
 */
public record UpdateServerConfigPayload(boolean hideOpponentPokeballTypes, float battleSpeedMultiplier) implements class_8710 {
    public static final class_8710.class_9154<UpdateServerConfigPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("cobblemon-battle-extras", "update_server_config"));

    /**
     * encode and decode must keep the same field order; changing one side alone would misalign
     * every byte after the first field.
     */
    public static final class_9139<class_2540, UpdateServerConfigPayload> CODEC = new class_9139<>() {
        @Override
        public UpdateServerConfigPayload decode(class_2540 buf) {
            return new UpdateServerConfigPayload(buf.readBoolean(), buf.readFloat());
        }

        @Override
        public void encode(class_2540 buf, UpdateServerConfigPayload payload) {
            buf.writeBoolean(payload.hideOpponentPokeballTypes());
            buf.writeFloat(payload.battleSpeedMultiplier());
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
