// Stand-in for Minecraft's LevelRenderState: what one frame draws; here only the break cracks.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

public class LevelRenderState {
    public final List<BlockBreakingRenderState> blockBreakingRenderStates = new ArrayList<>();
}
