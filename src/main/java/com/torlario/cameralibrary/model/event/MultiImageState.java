/*
 * Carries one image's integer type, list position and file path, all set together by the
 * constructor.
 */
package com.torlario.cameralibrary.model.event;

public class MultiImageState {

    public int type = -1;

    public String path;

    public int position;

    public MultiImageState(int type, int position, String path) {
        this.type = type;
        this.path = path;
        this.position = position;
    }

}
