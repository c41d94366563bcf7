package com.allarel.web.client;

/**
 * This class only generate valid string IDs; it does not have anything to do with shared strings among server and
 * clients so please don't try put them here.
 */
public class StringIDGenerator {

    private StringIDGenerator(){}

    public static StringIDGenerator getInstance(){
        return _instance;
    }
    private static StringIDGenerator _instance = new StringIDGenerator();
    /**
     * Generate numeric only string IDs
     */
    public synchronized String nextID(){
        // Post-increment compares the old value, so the counter runs 1 through 1000, then resets
        // to 0 after 1000 is used.
        if (_tail++ >= 1000){
            _tail = 0; //wrap the counter around
        }
        
        //current time in milliseconds times 1000 plus the counter
        return System.currentTimeMillis() * 1000 + _tail +"";
    }

    private int _tail;
}
