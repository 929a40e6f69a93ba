package com.melridor.service.dfu.v20150126.dfu;

/**
 * The DFU service of the 2015-01-26 generation, which DfuController starts for the Care One. The tree holds one
 * DFU service (v20160706), which reads the same extras and images: this generation runs through it.
 */
public class DfuService extends com.melridor.service.dfu.v20160706.DfuService {
}
