package glnk.client;

/**
 * Playback speed commands for GlnkPlayer.setCtrlToJni.
 */
public enum RecPlayCtrl {
    /**
     * Each constant is one step command; no speed value travels with it.
     */
    Play_Ctrl_Plus,
    Play_Ctrl_Minus
}
