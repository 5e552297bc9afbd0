/*
 * One animation of a Widget playing at a place on the screen: update moves it on by elapsed
 * milliseconds, render draws its current frame into GameScreen.graphics. Several units may share one
 * widget, each with its own animation, step and clock.
 */
final class GameUnit {
    private final Widget sprite;
    private int animation;
    /** Times to play the animation; -1 plays it for ever. */
    private int loops;
    private int played;
    int step;
    private int time;
    private int x;
    private int y;
    private int offsetX;
    private int offsetY;

    /** Starts with the animation the widget has selected (setAnimation), played for ever. */
    GameUnit(Widget sprite) {
        this.sprite = sprite;
        assign(sprite.animation, -1);
    }

    void assign(int animation, int loops) {
        this.animation = animation;
        this.loops = loops;
        restart();
    }

    void restart() {
        step = 0;
        time = 0;
        played = 0;
    }

    /** After the last loop the unit stays on the last step. */
    void update(int elapsed) {
        short[] steps = sprite.animations[animation];
        time += elapsed;
        while (time >= steps[step * 2 + 1]) {
            if (step * 2 + 2 == steps.length && loops >= 0 && played + 1 >= loops) {
                time = 0;
                return;
            }
            time -= steps[step * 2 + 1];
            if (++step * 2 == steps.length) {
                step = 0;
                played++;
            }
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Added to the position when drawing, so a unit can sit off the point it is placed at. */
    void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    void render() {
        sprite.drawFrame(GameScreen.graphics, sprite.animations[animation][step * 2], x + offsetX, y + offsetY);
    }
}
