/*
 * Mutable event carrying two public ints: a type and a note count.
 */
package com.fennovan.event;

public class NoteListRequestEvent {
    public int type;
    public int noteCount;

    public NoteListRequestEvent(int type, int noteCount) {
        this.type = type;
        this.noteCount = noteCount;
    }
}
