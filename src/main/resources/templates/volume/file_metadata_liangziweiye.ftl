<?xml version="1.0" encoding="UTF-8"?>
<文件元数据 xmlns="http://www.saac.gov.cn/standards/ERM/encapsulation">
  <被签名对象>
    <档号>${data.archiveNum!}</档号>
    <题名>${data.fileSign!}</题名>
    <全宗名称>${data.acrOrgName!}</全宗名称>
    <案卷档号>${volumeCatalogueEntity.archiveNum!}</案卷档号>
    <年度>${data.year!}</年度>
    <保管期限>${data.storagePeriod!}</保管期限>
    <#list data.fileInfoList![] as file>
    <电子文件>
      <文件名>${file.fileName!}</文件名>
      <大小>${file.fileSize!}</大小>
    </电子文件>
    </#list>
    <#list behaviorData![] as behavior>
    <业务行为>
      <序号>${behavior.seqNo!}</序号>
      <行为>${behavior.bizBehavior!}</行为>
      <状态>${behavior.bizStatus!}</状态>
      <时间>${behavior.bizBehaviorTime!}</时间>
      <人员>${behavior.userId!}</人员>
    </业务行为>
    </#list>
    <#list behaviorUserData![] as user>
    <行为人员>
      <人员>${user.userId!}</人员>
      <姓名>${user.userName!}</姓名>
      <职务>${user.userPosition!}</职务>
      <类型>${user.userType!}</类型>
      <机构>${user.userOrg!}</机构>
    </行为人员>
    </#list>
  </被签名对象>
  <电子签名块>
    <电子签名>
      <签名规则>SM3</签名规则>
      <签名结果></签名结果>
    </电子签名>
  </电子签名块>
</文件元数据>
