/*
 * Resolves a short service name to a fully qualified class name through a fixed static table, then
 * asks the platform type container for the instance registered under that class name. Unknown
 * names raise a localized business exception.
 */
package kd.eafc.efm.servicehelper;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 用于生成统一的服务实例
 */
public class ServiceFactory {

	private static final Map<String,String> serviceMap = Maps.newHashMapWithExpectedSize(1);

	static {
		serviceMap.put("PermissionUpgradeService", "kd.eafc.fm.upgrade.service.PermissionUpgradeService");
	}

	/**
	 * 通过服务名称获取对应的实例
	 *
	 * @param serviceName 服务名称
	 * @return Service instance
	 */
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// Names missing from the table, null included, fail here before any class lookup is
		// attempted.
		if (className == null) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"[%s]对应的服务实现未找到","ServiceFactory_0",
					"eafc-fm", new Object[0]), serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
