/**
 * Holds fixed Chinese display strings for the game as static arrays: menu item lists, two option
 * labels, a list of four names, and quote, praise, dialog and answer lines. Four profile arrays
 * each hold eleven values that line up by index with the eleven labels in profileLabels. For
 * example, the fifth label asks for height, and every profile's fifth entry is a height in
 * centimetres. Adding a label without adding a value to each profile breaks that index match.
 */
public final class TextTables {
    static final String[] mainMenuItems = {
            "求爱考验", "挑战模式", "设置", "更多游戏", "帮助", "关于", "退出"
    };
    static final String[] gameMenuItems = {
            "继续游戏", "游戏帮助", "游戏设置", "退出游戏"
    };
    static final String[] hintLabels = {
            "游戏音效：", "帮助提示："
    };

    static final String[] nameList = {
            "诺言", "马丽丽", "许菲", "乔娜"
    };

    static {
        String[] stageBanners = {"难度增加", "最后一关", "挑战开始"};
    }

    static final String[] quoteLines = {
            "我愿意跟你结婚，生孩子，如果你可以的话…",
            "原来只相信“第一眼缘”会错过好多优秀的男生。",
            "终于让我找到了。我所等待的那个人就是你。",
            "乔娜"
    };

    static final String[] praiseTexts = {
            "太棒了！", "你真行！", "很满意！", "厉害呀！", "悲剧呀！", "加油！", "别放弃！", "只差一点！"
    };

    static final String[] dialogLines = {
            "我宁愿坐在宝马里面哭泣。",
            "假如在这个月内配对仍未成功，我就自动离场。",
            "这个节目太累，太耽误时间了。",
            "即时遭到节目封杀，我仍然有我的粉丝。"
    };

    static final String[] answerTexts = {
            "我可是个拜金女呦，你要选我吗？",
            "我更欣赏热爱体育运动的男生。",
            "综合能力强的男人才是我的首选。",
            "好吧好吧？"
    };

    static final String[] profileOne = {
            "22", "直言不讳", "拜金", "平面模特", "157cm", "A", "85/60/86", "45kg",
            "1988/4/17", "开跑车", "100000001"
    };

    static final String[] profileTwo = {
            "21", "活泼，搞怪", "挑剔", "学生", "162cm", "O", "82/60/83", "44kg",
            "1989/11/26", "运动", "100000002"
    };

    static final String[] profileThree = {
            "29", "严谨，保守", "强势", "博士", "173cm", "O", "88/57/80", "48kg",
            "1981/7/13", "读书", "100000003"
    };

    static final String[] profileFour = {
            "21", "开放，大胆", "妩媚", "化妆师", "168cm", "B", "75/59/87", "47kg",
            "1989/6/22", "摄影", "100000004"
    };

    static final String[] profileLabels = {
            "我的年龄：", "我的性格：", "我的台上特点：", "我的职业：", "我的身高：",
            "我的血型：", "我的三围：", "我的体重：", "我的生日：", "我的爱好：", "我的QQ："
    };
}
