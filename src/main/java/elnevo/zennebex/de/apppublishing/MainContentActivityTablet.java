package elnevo.zennebex.de.apppublishing;

/**
 * The main screen on tablets: the same screen in the tablet layout.
 */
public class MainContentActivityTablet extends MainContentActivity {

    @Override
    protected int getContentLayout() {
        return R.layout.activity_main_content_tablet;
    }
}
