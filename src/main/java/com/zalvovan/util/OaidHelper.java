/*
 * Fetches a device advertising identifier and its limit-tracking flag, returning null if none
 * arrives in time. On devices detected as Huawei it queries the Huawei advertising-ID client on a
 * separate thread and waits up to the timeout. Elsewhere, if the MdidSdkHelper SDK classes are
 * present, it loads the native library, tries the SDK certificate until one attempt succeeds (kept
 * in a static flag), starts the SDK and waits for its callback through a queue. Errors are logged
 * and become a null result rather than being thrown.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @brief  广告ID帮助类
 */
public class OaidHelper
{
	private static final String TAG = OaidHelper.class.getName();
	private static final String CER_PATTERN = "%s.cert.pem";

	/**
	 * @brief  广告ID加载接口
	 */
	public interface OaidCallback
	{
		void onReceived(String oaid);
	}

	/**
	 * @brief  广告ID信息定义
	 */
	public static class Info
	{
		private final String id;
		/**
		 * Limit-ad-tracking flag as reported by the source.
		 */
		private final Boolean lat;

		public Info(String id, Boolean lat)
		{
			this.id = id;
			this.lat = lat;
		}

		public String getId()
		{
			return this.id;
		}

		public Boolean getLat()
		{
			return this.lat;
		}
	}

	/**
	 * @brief  写MSA应用程序上下文的初始化
	 */
	private final Context context;

	/**
	 * @brief  广告ID超时时长
	 *         因为MSA/Huawei框架触发一个异步操作
	 *         初始化api调用只提供异步回调
	 */
	private final long timeout;

	/**
	 * @brief  广告ID超时时间单位
	 */
	private final TimeUnit unit;

	/**
	 * @brief  广告ID帮助类构造函数
	 *
	 * @param[in] timeout_unit 广告ID超时时长
	 */
	public OaidHelper(Context app, long timeout_unit, TimeUnit unit)
	{
		this.context = app;
		this.timeout = timeout_unit;
		this.unit = unit;
	}

	/**
	 * @brief  广告ID帮助类构造函数
	 *
	 */
	public OaidHelper(Context app)
	{
		// The default wait is one second for either source.
		this(app, 1, TimeUnit.SECONDS);
	}

	/**
	 * @brief  Check Huawei device
	 *
	 */
	private boolean isHuawei()
	{
		try
		{
			// Huawei if the brand matches ignoring case, or if the EMUI build class exists with a
			// positive SDK level; a missing class or field falls through to false.
			return Build.BRAND.equalsIgnoreCase("huawei")
					|| (int) Class.forName("com.huawei.android.os.BuildEx$VERSION").getDeclaredField("EMUI_SDK_INT").get(null) > 0;
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e)
		{
			// ignore
		}
		return false;
	}

	/**
	 * @brief Check whether we are on a MSA device
	 *        马萨初始化需要3个java类
	 *            com.bun.miitmdid.interfaces.IIdentifierListener
	 *            com.bun.miitmdid.interfaces.IdSupplier
	 *            com.bun.miitmdid.core.MdidSdkHelper
	 *        只有当上述类存在时，才尝试初始化广告ID
	 */
	private boolean isMsaAvailableAtRuntime()
	{
		try
		{
			// Touching the class literal forces the class to be resolved, and an absent SDK throws
			// NoClassDefFoundError.
			IIdentifierListener.class.getName();
			return true;
		} catch (NoClassDefFoundError e)
		{
			return false;
		}
	}

	/**
	 * @brief 获取广告ID可用
	 *
	 * @return 广告ID
	 */
	public Info fetch()
	{
		Info info = null;
		try
		{
			long tick1 = System.currentTimeMillis();
			// Huawei devices never fall back to the SDK path, even when the Huawei lookup returns
			// null.
			if (isHuawei())
			{
				info = fetchHuawei();
			}
			else
			{
				if (isMsaAvailableAtRuntime())
				{
					info = fetchMsa(context, this.timeout, this.unit);
				}
			}
			Log.i(TAG, "Fetch " + (System.currentTimeMillis() - tick1) + " ms");
		}
		catch (Throwable e)
		{
			// Throwable is caught so missing classes, which are errors and not exceptions, also
			// end as a null result.
			Log.i(TAG, e.getMessage());
		}

		return info;
	}

	/**
	 * @brief 加载包含网络操作的计划
	 *        直接访问AdvertisingIdClient.getAdvertisingIdInfo(Context) 而在主线程上将阻止 UI responsiveness. (See Javadoc).
	 *        此方法尝试使用超时避免这种情况。
	 *        线程未中断，网络操作可能在 FutureTask.get() 返回后继续。
	 */
	private Info fetchHuawei()
	{
		Info info = null;
		try
		{

			// Load mas so
			if (isMsaAvailableAtRuntime())
			{
				// On Huawei devices the SDK's native library is still loaded when the SDK classes
				// are present.
				loadNativeLibrary();
			}

			FutureTask<Info> task = new FutureTask<>(new Callable<Info>()
			{
				@Override
				public Info call()
				{
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					if (info == null)
					{
						return null;
					}
					return new Info(info.getId(), info.isLimitAdTrackingEnabled());
				}
			});

			new Thread(task).start();
			// On expiry, TimeoutException is logged and null is returned.
			info = task.get(this.timeout, this.unit);
		}
		catch (Throwable e)
		{
			Log.i(TAG, e.getMessage());
		}
		return info;
	}

	/**
	 * @brief 使用指定超时加载 MSA。
	 *        Block on polling a future from the q.
	 */
	private Info fetchMsa(Context context, long timeout, TimeUnit unit)
	{
		Info info = null;
		try
		{
			loadNativeLibrary();
			// Certificate init is retried on every call until it succeeds; the PEM comes from the
			// asset named after the package, "<package name>.cert.pem".
			if(!isCertInit)
			{
				try
				{
					isCertInit = MdidSdkHelper.InitCert(context, loadPemFromAssetFile(context, String.format(CER_PATTERN, context.getPackageName())));
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

				if (!isCertInit)
				{
					Log.w(TAG, "getDeviceIds: cert init failed");
				}
			}

			// The SDK reports through a listener; the queue hands the first result back to the
			// waiting thread.
			final BlockingQueue<Info> oaidHolder = new LinkedBlockingQueue<>();

			int errCode = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener()
			{
				@Override
				public void onSupport(IdSupplier idSupplier)
				{
					// A null supplier offers nothing, so the poll below times out and returns
					// null.
					if (idSupplier != null)
					{
						try
						{
							oaidHolder.offer(new Info(idSupplier.getOAID(), idSupplier.isLimited()));
						}
						catch (Throwable e)
						{
							Log.i(TAG, e.getMessage());
						}
					}
				}
			});

			// A nonzero code is only logged, by name where known; the method still waits for the
			// callback below.
			if (errCode != 0)
			{
				String msg;
				switch (errCode)
				{
					case 1008615:
						msg = "Reflection call error";
						break;
					case 1008614:
						msg = "Callback will be executed in a different thread";
						break;
					case 1008611:
						msg = "Unsupported manufacturer";
						break;
					case 1008612:
						msg = "Unsupported device";
						break;
					case 1008613:
						msg = "Error loading configuration file";
						break;
					case 1008616:
						msg = "cert not init or check not pass";
						break;
					case 1008610:
						msg = "result ok (sync)";
						break;
					default:
						msg = String.valueOf(errCode);
						break;
				}

				Log.w(TAG, msg);
			}

			// Returns null if nothing was offered within the timeout.
			info = oaidHolder.poll(timeout, unit);
		}
		catch (Throwable e)
		{
			Log.i(TAG, e.getMessage());
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * @brief MSA证书是否已初始化
	 */
	private static boolean isCertInit;

	protected void loadNativeLibrary()
	{
		// Protected, so a subclass can change how the library is loaded.
		System.loadLibrary(MAS_NATIVE_LIB);
	}

	/**
	 * Reads the asset line by line, ending each line with '\n'; if opening or reading fails it
	 * returns an empty string.
	 */
	private String loadPemFromAssetFile(Context context, String pemAssetsFileName)
	{

		try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(pemAssetsFileName))))
		{
			StringBuilder builder = new StringBuilder();

			while (true)
			{
				String line = br.readLine();
				if (line == null)
				{
					break;
				}
				builder.append(line);
				builder.append('\n');
			}

			return builder.toString();
		} catch (IOException e)
		{
			Log.w(TAG, "loadPemFromAssetFile failed");
		}
		return "";
	}

	private static final String MAS_NATIVE_LIB = "msaoaidsec";
}
