/* Stand-in for DIT2XHTML, the DITA topic to XHTML documentation processor, run as rexx DIT2XHTML <source> [switches];
   the work is done by IDWBXFRM.cmd beside it. */
parse arg args
exit IDWBXFRM('DIT2XHTML', 'xhm', 'html', args)
