package cool.uuu;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import talravo.smsPack.SDKHelper;

/**
 * The game's activity: it shows the Unity player and starts the bridge.
 */
public class UnityPlayerActivity extends Activity {
    /** The running game activity, on which the bridge shows its ads. */
    public static Activity uact;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uact = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        SDKHelper.init(this);
    }
}
