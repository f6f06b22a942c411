// Stand-in for the platform class kd.bos.entity.botp.plugin.AbstractConvertPlugIn.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;

    public void initialize(MainEntityType srcMainType, MainEntityType tgtMainType) {
        // Drops the source type, which the platform keeps.
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
