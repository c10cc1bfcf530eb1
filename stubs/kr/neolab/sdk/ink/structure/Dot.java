// Stand-in for the pen SDK's dot: one point that the pen wrote on a page.
package kr.neolab.sdk.ink.structure;

public class Dot {
    public int pageId;
    public float x;
    public float y;
    public int dotType;
    public int pressure;

    public Dot(int pageId, float x, float y, int dotType, int pressure) {
        this.pageId = pageId;
        this.x = x;
        this.y = y;
        this.dotType = dotType;
        this.pressure = pressure;
    }
}
