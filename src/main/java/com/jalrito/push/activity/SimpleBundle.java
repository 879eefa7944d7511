/*
 * An OSGi bundle activator that only prints a message with its bundle id to standard error when
 * the framework starts or stops the bundle.
 */
package com.jalrito.push.activity;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class SimpleBundle
    implements BundleActivator
{
    public void start(BundleContext context) throws Exception
    {
        System.err.println("你好我是Service demo插件,我已经启动了 我的BundleId为："
            + context.getBundle().getBundleId());
    }

    public void stop(BundleContext context)
    {
        System.err.println("你好我是ehl视频插件,我被停止了 我的BundleId为："
            + context.getBundle().getBundleId());
    }
}
