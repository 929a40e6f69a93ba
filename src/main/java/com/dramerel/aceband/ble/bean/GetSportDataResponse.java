/*
 * Adds raw lists of sleep and step entries to the result code.
 */
package com.dramerel.aceband.ble.bean;

import java.util.List;

public class GetSportDataResponse extends BaseResponse {
    public List sleeps;
    public List steps;
}
