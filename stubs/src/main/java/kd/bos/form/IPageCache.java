// Stand-in for the platform interface kd.bos.form.IPageCache.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
