package com.melridor.service.dfu.v20140707;

/**
 * The DFU service of the 2014-07-07 generation, which DfuController starts for the Care and for CareX firmware
 * before 2.02.01. The tree holds one DFU service (v20160706), which reads the same extras and images: this
 * generation runs through it.
 */
public class DfuService extends com.melridor.service.dfu.v20160706.DfuService {
}
