<?xml version="1.0" encoding="UTF-8"?>
<目录文件>
  <载体编号>${data.carrierNumber!}</载体编号>
  <全宗名称>${data.acrOrgName!}</全宗名称>
  <档号>${data.archiveNum!}</档号>
  <案卷题名>${data.volumeName!}</案卷题名>
  <年度>${data.year!}</年度>
  <保管期限>${data.storagePeriod!}</保管期限>
  <#list data.itemEntityList![] as item>
  <文件>
    <档号>${item.archiveNum!}</档号>
    <题名>${item.fileSign!}</题名>
    <文件夹>${item.billId!}</文件夹>
    <元数据摘要>${item.fileMetaDataXmlSM3!}</元数据摘要>
  </文件>
  </#list>
</目录文件>
