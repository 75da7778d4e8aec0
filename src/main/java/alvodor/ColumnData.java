/*
 * Holds one table column's title, width and alignment for formatting cell data.
 */
package alvodor;

import javax.swing.SwingConstants;

//***************************************
//格式化单元格中的数据
//***************************************
class ColumnData
{
  public    String   title;
  int     width;
  int     alignment;

  public ColumnData (String title, int  width, int alignment)
 {
    this.title     = title;
    this.width      = width;
    this.alignment  = SwingConstants.LEFT;
  }
}
