/*
 * Plain data holders for one parsed document message: the envelope fields, a Step with the shown
 * page and its size, and Commands that each carry an Option and a path of Points.
 */
package com.pelvador.ops;

import java.util.ArrayList;

public class MsgInfo {
    public static class Point{
        public double x;
        public double y;
    }
    public static class Option {
        public String color;
        public int size;
        public String content;
    }
    public static class Command {
        public String type ;
        public String stamp;
        public Option opt;
        /**
         * Filled by VHDocument.onMessage and left null when the command has no path or an empty
         * one.
         */
        public ArrayList<Point> path;
    }
    public static class Step {
        public String hash ;
        public int width;
        public int height;
        public int currentPage;
        public int page;
        public String docId;
        public ArrayList<Command> commands;
    }
    public String msgId;
    public String channel;
    public String event;
    public String appId;
    /**
     * Null when the message carried no data; VHDocumentContainer then removes its document view.
     */
    public Step steps;

}
