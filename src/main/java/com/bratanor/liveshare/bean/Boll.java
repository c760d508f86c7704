/*
 * Moves one bitmap along a random cubic Bezier curve from the bottom middle of an area up to its
 * top edge. The constructor picks the end and control points, builds the path and measures it.
 * Each computeDstRect call advances the distance travelled and returns the rectangle to draw into,
 * or null once the end is passed. Alpha fades as the distance grows, and for the first 30 frames
 * the image grows from nothing to full size.
 */
package com.bratanor.liveshare.bean;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;

import java.util.Random;

public class Boll {
  /** 当前路径 **/
  public Path path;
  /** 计算坐标点 **/
  public PathMeasure pathMeasure;
  /** 路径总长度 **/
  public int pathLength;
  /** 每次增加的长度 **/
  public float add_length;
  /** 已经走过的路径 **/
  public int hasTrans;

  /** 图片封装 **/
  private Bitmap bitmap;
  /** 画笔 **/
  private Paint paint;
  /** 图片原始高度 **/
  private int bitmapHeight;
  /** 图片原始宽度 **/
  private int bitmapWidth;
  /** 图片绘制高度 **/
  private int bitmapHeightPass;
  /** 图片绘制宽度 **/
  private int bitmapWidthPass;
  /** 图片透明度 0-255 **/
  private int alpha = 255;
  /** 图片源矩形 **/
  private Rect bitmap_ori_rect;
  /** 图片目标矩形 **/
  private Rect dstRect;
  /** 当前位置坐标 **/
  private float[] now_position = new float[2];
  /** X 坐标：起点、终点、控制点 **/
  private int begin_x = 300;
  private int endX;
  private int controlX1;
  private int controlX2;
  /** Y 坐标：起点、终点、控制点 **/
  private int begin_y = 0;
  private int endY;
  private int controlY1;
  private int controlY2;
  /** 图片入场特效处理 **/
  private double frame;
  /** 图片入场理论帧数 **/
  private double frameCount = 30;

  /** 随机数 **/
  private Random random = new Random();

  /**
   * 构造函数
   * 
   * @param x
   *          区域宽度，起点X坐标取其一半
   * @param y
   *          开始Y坐标
   */
  public Boll(int x, int y, Bitmap myBitmap) {
    this.bitmap = myBitmap;
    bitmapWidth = myBitmap.getWidth();
    bitmapHeight = myBitmap.getHeight();

    bitmapWidthPass = bitmapWidth;
    bitmapHeightPass = bitmapHeight;
    
    begin_x = x / 2;
    begin_y = y;
    endY = 0;
    hasTrans = 0;
    
    // The fallbacks of 100 and 500 only bound the random picks, keeping nextInt's argument
    // positive when a size is zero or less; the start point still uses the raw values.
    int randomX = (x > 0) ? x : 100;
    int randomY = (y > 0) ? y : 500;
    
    // End X falls in the middle half of the width: with a width of 400 it is 100 to 299.
    endX = random.nextInt(randomX / 2) + randomX / 4;
    controlX1 = random.nextInt(randomX - bitmapWidthPass / 2)
        + bitmapWidthPass / 4;
    // The first control point lies in the lower half of the height and the second between a
    // quarter and three quarters, so the curve bends on its way up.
    controlY1 = random.nextInt(randomY / 2) + randomY / 2;
    controlX2 = random.nextInt(randomX - bitmapWidthPass / 2)
        + bitmapWidthPass / 4;
    controlY2 = random.nextInt(randomY / 2) + randomY / 4;

    bitmap_ori_rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
    dstRect = new Rect(0, 0, bitmapWidthPass / 2, bitmapHeightPass / 2);
    paint = new Paint();
    paint.setAntiAlias(true); // 设置画笔为抗锯齿
    path = new Path();
    pathMeasure = new PathMeasure();

    // 绘制贝塞尔曲线轨迹
    path.moveTo(begin_x, begin_y); // 移动到起点
    path.cubicTo(controlX1, controlY1, controlX2, controlY2, endX, endY);

    pathMeasure.setPath(path, false);
    pathLength = (int) pathMeasure.getLength();
    // nextInt(1) always yields 0, so the speed starts at zero and builds up only through the 0.05
    // steps.
    add_length = random.nextInt(1);
  }

  private int updateAlpha() {
    // 　通过剩余路径来控制动画的完成度
    int remainLength = pathLength - hasTrans;
    // The fade starts once more than a third of the path is covered. From then each call lowers
    // alpha by 5, so a fully opaque image reaches 0 after 51 calls, and the last 10 units force it
    // to 0.
    if (remainLength < pathLength / 1.5) {
      alpha -= 5;
      if (alpha < 0) {
        alpha = 0;
      }
      paint.setAlpha(alpha);
    }
    if (remainLength <= 10) {
      alpha = 0;
      paint.setAlpha(alpha);
    }
    return 0;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public Paint getPaint() {
    return this.paint;
  }

  public Rect getBitmapOriRect() {
    return this.bitmap_ori_rect;
  }

  @Deprecated
  public float[] move() {
    hasTrans += add_length;
    add_length += 0.05F;
    if (hasTrans > pathLength) {
      hasTrans = pathLength;
      return null;
    } else {
      pathMeasure.getPosTan(hasTrans, now_position, null);// 根据当前距离获取当前坐标
      frame++;
      updateAlpha();
    }
    return now_position;
  }
  
  public Rect computeDstRect() {
    // The float is added to an int, so the fraction is dropped each time. The position only moves
    // once the speed reaches 1, about 20 calls in, and the speed then grows until it reaches 5.
    hasTrans += add_length;
    if (add_length < 5) {
      add_length += 0.05F;
    }
    
    if(hasTrans > pathLength) {
      hasTrans = pathLength;
      return null;
    } else {
      pathMeasure.getPosTan(hasTrans, now_position, null);// 根据当前距离获取当前坐标
      // During entry the size scales with frame / 30 around the current point. At frame 15, an
      // 80-wide, 60-high bitmap spans x-20 to x+20 and y-30 to y, with its bottom edge pinned to
      // the point.
      if (frame < frameCount) {
        double perc = frame / frameCount;
        dstRect.left = (int) (now_position[0] - bitmapWidthPass / 2 * perc);
        dstRect.right = (int) (now_position[0] + bitmapWidthPass / 2 * perc);
        dstRect.top = (int) (now_position[1] - bitmapHeightPass * perc);
        dstRect.bottom = (int) now_position[1];
        frame++;
        updateAlpha();
        return dstRect;
      } else {
        dstRect.left = (int) (now_position[0] - bitmapWidthPass / 2);
        dstRect.right = (int) (now_position[0] + bitmapWidthPass / 2);
        dstRect.top = (int) (now_position[1] - bitmapHeightPass);
        dstRect.bottom = (int) now_position[1];
        updateAlpha();
        return dstRect;
      }
    }
  }

  public int getAlpha() {
    return alpha;
  }


  public double getFrame() {
    return frame;
  }

}
