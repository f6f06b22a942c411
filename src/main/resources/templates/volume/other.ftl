<?xml version="1.0" encoding="UTF-8"?>
<移交交接清单>
  <移交申请单>${data.applyNo!}</移交申请单>
  <移交单位>${data.acrOrgName!}</移交单位>
  <接收单位>${data.reciveOrgName!}</接收单位>
  <移交人>${data.userName!}</移交人>
  <审核人>${data.auditorName!}</审核人>
  <说明>${data.description!}</说明>
  <#list data.itemEntityList![] as item>
  <条目>
    <档号>${item.archiveNum!}</档号>
    <题名>${item.fileSign!}</题名>
  </条目>
  </#list>
</移交交接清单>
