/* Stand-in for IIDDHTM, the IDDoc to HTML documentation processor, run as rexx IIDDHTM <source> [switches];
   the work is done by IDWBXFRM.cmd beside it. */
parse arg args
exit IDWBXFRM('IIDDHTM', 'htm', 'htm', args)
