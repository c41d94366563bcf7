package com.fentenia.data;

import java.io.Serializable;

/**
 * Knowledge-base search: a keyword and the part of the entries it is looked for in.
 */
public class FAQSearchCondition implements Serializable {

    public static enum Search {
        BY_ALL, BY_QUESTION, BY_ANSWER
    }

    private String _keyword;
    private Search _search = Search.BY_ALL;

    public FAQSearchCondition() {
    }

    public String getKeyword() {
        return _keyword;
    }

    public void setKeyword(String keyword) {
        _keyword = keyword;
    }

    public Search getSearch() {
        return _search;
    }

    public void setSearch(Search search) {
        _search = search;
    }
}
