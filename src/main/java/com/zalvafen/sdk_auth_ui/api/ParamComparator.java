package com.zalvafen.sdk_auth_ui.api;

import java.util.Comparator;

import org.apache.http.NameValuePair;

/**
 * Orders the parameters of a request by name, the order in which AuthApi signs them.
 */
public class ParamComparator implements Comparator<Object> {

    /**
     * @param api the AuthApi whose request is signed; the order depends on the names alone
     */
    public ParamComparator(AuthApi api) {
    }

    @Override
    public int compare(Object left, Object right) {
        return ((NameValuePair) left).getName().compareTo(((NameValuePair) right).getName());
    }
}
