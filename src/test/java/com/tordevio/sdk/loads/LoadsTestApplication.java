package com.tordevio.sdk.loads;

import com.tordevio.sdk.util.inject.InjectingApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Test application whose graph holds only what the loads managers inject.
 */
public class LoadsTestApplication extends InjectingApplication {
    LoadsTestModule mModule;

    @Override
    protected List<Object> getModules() {
        mModule = new LoadsTestModule(this);
        List<Object> modules = new ArrayList<Object>();
        modules.add(mModule);
        return modules;
    }
}
