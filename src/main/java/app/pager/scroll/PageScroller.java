/*
 * Simulates a swipe of a ViewPager with a fake drag that speeds up each tick until it has covered
 * the pager's width, then ends the drag and reports the origin and target pages. Each start begins
 * the fake drag and posts a fresh copy of the scroller carrying the pager, direction and settings,
 * so every run has its own tick count and distance. The copy re-posts itself on its Handler every
 * delayMillis. A one-shot end listener can be stored, and the next start that has no listener of
 * its own takes it.
 */
package app.pager.scroll;

import android.os.Handler;

import androidx.viewpager.widget.ViewPager;

/**
 * une classe capable de simuler un défilement de la viewPager selon la direction
 * n'est pas thread safe
 */
public final class PageScroller implements Runnable {

    /**
     * Ticks done so far by this run; each tick moves acceleration pixels further than the one
     * before.
     */
    int moveCount =0;
    int direction=-1;

    /**
     * Sum of the absolute distances dragged; with the defaults 1 and 2, ticks of 1, 3, 5 make it
     * 1, 4, 9, the square of the tick count.
     */
    double distanceTravelled=0;
    public static int BACKWARD=-1;
    public static int FORWARD=1;
    ScrollSettings settings=new ScrollSettings();
    boolean running=true;
    ViewPager pager;
    final  Handler handler;
    ScrollListener listener;
    ScrollListener scrollEndListener;
    PageScroller origin;

    /**
     * Builds the per-run copy posted by startWithListener; it shares the origin's pager and
     * settings object but starts at zero ticks and zero distance, and its Handler is made on the
     * thread calling start, which must therefore have a Looper.
     */
    private PageScroller(PageScroller origin, ScrollListener listener){
        this.origin=origin;
        this.pager =origin.pager;
        this.direction=origin.direction;
        this.settings=origin.settings;
        this.pager =origin.pager;
        this.listener=listener;
        this.handler=new Handler();
    }

    /**
     * Default settings move 1 pixel on the first tick, add 2 per tick and wait 50 ms between
     * ticks.
     */
    public PageScroller(ViewPager pager){
        this(pager,new ScrollSettings());
    }

    public PageScroller(ViewPager pager, ScrollSettings settings){
        this(pager,settings,new Handler());
    }

    public PageScroller(ViewPager pager, ScrollSettings settings, Handler handler){
        super();
        this.pager =pager;
        this.settings =settings;
        this.handler =handler;
    }

    public void setSettings(ScrollSettings settings) {
        this.settings = settings;
    }


    /**
     * Told once, when the next scroll started without a listener of its own ends.
     */
    public void setOnScrollEndListener(ScrollListener listener) {
        this.scrollEndListener = listener;
    }

    public void start(int direction){
        startWithListener(direction, null);
    }

    public void startWithListener(int direction, ScrollListener listener){
            // A listener passed in wins, otherwise the stored end listener is used; the stored one
            // is cleared either way, so it serves a single scroll.
            if (listener == null)
                listener = scrollEndListener;
            scrollEndListener = null;
            // Any positive value means FORWARD; zero or a negative value means BACKWARD.
            if(direction>0)
                this.direction=FORWARD;
            else
                this.direction=BACKWARD;

            running=true;
            this.moveCount =0;
            // The drag must begin before the first tick, since run only moves the pager while
            // isFakeDragging is true.
            pager.beginFakeDrag();
            handler.post(new PageScroller(this,listener));
            this.listener=listener;

    }

    public void scrollBackward(){
        start(PageScroller.BACKWARD);
    }

    public void scrollForward(){
        start(PageScroller.FORWARD);
    }

    /**
     * The page after is reached by a backward drag, the page before by a forward one (the
     * listener's target page is count - direction).
     */
    public void scrollNext(){
        start(PageScroller.BACKWARD);
    }

    public void scrollPrevious(){
        start(PageScroller.FORWARD);
    }

    public void scrollForwardWithListener(ScrollListener listener){
        startWithListener(PageScroller.FORWARD, listener);
    }

    @Override
    public void run() {
        if(pager ==null)
            return;

        try{
            int count = pager.getCurrentItem();
            // If the drag was ended elsewhere, the tick does nothing and is not re-posted, so the
            // listener is never called.
            if(pager.isFakeDragging()){
                // Signed step for this tick; with the defaults and moveCount 3 it is 1 + 2 * 3 = 7
                // pixels times the direction.
                double distance=settings.initialSpeed*direction + settings.acceleration *moveCount *direction;

                final double nextDistance=distanceTravelled+Math.abs(distance);
                // Dragging goes on while the total after this step stays strictly between the
                // pager's x and x + width; with x 0 and width 1080, 32 ticks travel 1024, and the
                // 33rd, which would reach 1089, ends the drag instead.
                if(nextDistance > pager.getX() && nextDistance < (pager.getX() + pager.getWidth())){


                    moveCount++;
                    pager.fakeDragBy((float) distance);
                    distanceTravelled +=Math.abs(distance);

                    if(running)
                        handler.postDelayed(this, settings.delayMillis);
                }
                else{
                    running=false;
                    pager.endFakeDrag();
                    if(listener!=null){
                        // count is the item read at the start of this tick; a BACKWARD drag gives
                        // target count + 1, a FORWARD one count - 1.
                        listener.onScrollFinished(pager, count, count-direction, direction);
                    }
                }
            }

        }catch (Exception e){
            // A failure inside fakeDragBy or earlier happens before the re-post, so the run stops
            // there.
            e.printStackTrace();
            handler.removeCallbacks(null);
        }
    }


    public static interface ScrollListener{
        void onScrollFinished(ViewPager pager, int originPage, int targetPage, int direction);
    }

    public static class ScrollSettings{
        /**
         * Pixels dragged on the first tick; acceleration is added once more on each later tick.
         */
        int initialSpeed =1;
        int acceleration =2;
        int delayMillis =50;

        public ScrollSettings( int initialSpeed, int acceleration) {
            this.initialSpeed = initialSpeed;
            this.acceleration = acceleration;
        }

        public ScrollSettings() {
        }
    }
}
